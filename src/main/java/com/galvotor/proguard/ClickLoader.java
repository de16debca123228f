package com.galvotor.proguard;

/**
 * A package-private class that declares no members.
 */
final class ClickLoader {
}
