package app.game;

/**
 * Receives confirm (32), cancel (64) and menu (16) from the last widget in a chain.
 */
public interface WidgetListener
{
    void onMenu(final Widget p0);
    
    void onConfirm(final Widget p0);
    
    void onCancel(final Widget p0);
}
