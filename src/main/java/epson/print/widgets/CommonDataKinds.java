/*
 * Groups the item classes kept in the list builders' item vectors. PrinterInfo pairs a setting's
 * numeric value with the text shown for it.
 */
package epson.print.widgets;

/**
 * Item kinds held by the list builders.
 */
public class CommonDataKinds {

    /**
     * One value of a print setting with its text.
     */
    public static class PrinterInfo {
        private final int value;
        private final String text;

        public PrinterInfo(int value, String text) {
            this.value = value;
            this.text = text;
        }

        public int getValue() {
            return value;
        }

        public String getText() {
            return text;
        }
    }
}
