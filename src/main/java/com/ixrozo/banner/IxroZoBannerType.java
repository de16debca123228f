/*
 * Banner pricing types, of which TYPE_CPM is the only one.
 */
package com.ixrozo.banner;

public enum IxroZoBannerType {
    TYPE_CPM
}
