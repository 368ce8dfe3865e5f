package com.alnoto.nemo.io;

/**
 * SoundInputStream's parameter holder; the stream's subclasses keep their format here.
 */
public class SoundParam {
}
