/*
 * Callbacks a listener receives when a widget is selected, acted on, or closed.
 */
package unnamed;

// 内容: 事件监听器

public interface ScreenListener {
    abstract void onSelect(Widget w);

    abstract void onAction(Widget w);

    abstract void onClose(Widget w);
}
