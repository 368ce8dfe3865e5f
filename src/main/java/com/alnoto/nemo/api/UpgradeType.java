/*
 * Three upgrade answers: no upgrade, a forced one, or a suggested one.
 */
package com.alnoto.nemo.api;

/**
 * What the server's config says of upgrading.
 */
public enum UpgradeType {
    NONE, FORCE, SUGGEST
}
