/*
 * Inflates a login-info layout into this LinearLayout and sends clicks on its user-info area and
 * login-state text to one shared listener. While the view is attached to a window, a receiver for
 * login-state and user-info broadcasts is registered on the constructing context, and it is
 * unregistered on detach. The listener and the receiver are both built with this view.
 */
package com.alnoto.nemo.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnoto.nemo.R;
import com.alnoto.nemo.util.BroadcastActions;
import com.alnoto.nemo.util.UserManager;

public class EveCtLoginInforView extends LinearLayout{

	Context mContext;
	UserManager userManager;
	
	/**
	 * Two-argument constructor used for XML inflation; it delegates with defStyle 0.
	 */
	public EveCtLoginInforView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public EveCtLoginInforView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mContext = context;
		userManager = new UserManager(mContext);
		
		// Passing this as the root attaches the inflated children to this view, so the
		// findViewById lookups below search inside them.
		View moreView = EveCtLoginInforView.inflate(context, R.layout.eve_ctlogininfor_view, this);
		moreUserInfoLayout = (RelativeLayout) moreView.findViewById(R.id.rl_more_user_info);
		// clickListener is declared below, but field initializers run right after super() returns,
		// so it is already set when this constructor body uses it.
		moreUserInfoLayout.setOnClickListener(clickListener);
		
		loginStateText = (TextView) moreView.findViewById(R.id.more_user_loginState);
		loginStateText.setOnClickListener(clickListener);
		
		headerImage = (CircleImageView) moreView.findViewById(R.id.more_user_header);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listen for login related broadcasts to refresh this view while it is attached
		IntentFilter loginFilters = new IntentFilter();
		loginFilters.addAction(BroadcastActions.LOGIN_STATE_ACTION);
		loginFilters.addAction(BroadcastActions.USER_INFO_ACTION);
		// Registration runs on each attach and is paired with the unregister in
		// onDetachedFromWindow, so both calls must use the same context and receiver.
		mContext.registerReceiver(loginInfoReceiver, loginFilters);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering before super keeps the receiver from outliving the attachment;
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		mContext.unregisterReceiver(loginInfoReceiver);
		super.onDetachedFromWindow();
	}
	
	private RelativeLayout moreUserInfoLayout;
	TextView loginStateText;
	CircleImageView headerImage;
	
	/**
	 * One listener instance serves both clickable views and receives this view when it is built.
	 */
	OnClickListener clickListener = new LoginInfoClickListener(this);
	
	/**
	 * Created once per view, so the same receiver object is registered and unregistered across
	 * repeated attach and detach cycles.
	 */
	private BroadcastReceiver loginInfoReceiver = new LoginStateReceiver(this);
}
