package com.ixrozo;

/**
 * Holds one MRAID banner load: the view, its ad and the listener that MraidController$1 (view
 * events) and MraidController$2 (load result) report to. It holds no anonymous classes, so those
 * names stay free.
 */
public class MraidController {
    public HtmlAdLoader.Listener listener;
    public AdData adData;
    public boolean impressionPixelCountEnabled;
    public MraidView mraidView;
}
