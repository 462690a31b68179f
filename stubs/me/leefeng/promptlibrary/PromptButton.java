// Stand-in for promptlibrary's PromptButton (me.leefeng:promptlibrary, not served).
package me.leefeng.promptlibrary;

public class PromptButton {
    final String text;
    final PromptButtonListener listener;
    int textColor = 0xFF007AFF;

    public PromptButton(String text, PromptButtonListener listener) {
        this.text = text;
        this.listener = listener;
    }

    public void setTextColor(int textColor) { this.textColor = textColor; }
}
