package at.obvenor.Lwheel;

/**
 * The texts a WheelView offers, e.g. the years "2016" … "2065" of the date-time picker.
 */
public class WheelAdapter {

    private final String[] items;

    public WheelAdapter(String[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public String getItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        return items[index];
    }
}
