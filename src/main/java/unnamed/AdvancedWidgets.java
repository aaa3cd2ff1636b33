/*
 * Holds the labels, row buttons, points panel and help menu that StatAllocAdvancedScreen builds in
 * widget mode and disposes on close.
 */
package unnamed;

class AdvancedWidgets {

    public ArrowLabel[] labels;
    public ChoicePanel[] buttons;
    public PointsPanel panel;
    public ChoiceWindow menu;
    final StatAllocAdvancedScreen owner;

    AdvancedWidgets(StatAllocAdvancedScreen screen) {
        this.owner = screen;
    }
}
