/* Stand-in for the promo-ad SDK (outside code, not rebuilt): the base of its ads, named by a tag. */
package com.pkxou.promo.sf.stump;

public abstract class Sf {
    public String tag;
}
