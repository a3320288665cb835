/*
 * Holds one emoji's drawable resource name and the text token it stands for, both null until set.
 */
package at.obvenor.Ufrend;

public class EmojiItem {
    private String resourceName = null; // 资源名称
    private String text = null; // 表情所代表的文字

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
