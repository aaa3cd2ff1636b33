/*
 * Callbacks for menu items: option selection, plus preview, drop and drag-over of an object, each
 * returning a boolean.
 */
package unnamed;

public interface SelectionListener
{
    boolean onOptionSelected(MenuItem i, int j, int k) ;
    boolean onPreview(MenuItem i, Object obj, int k) ;
    boolean onDrop(MenuItem i, Object obj, int k) ;
    boolean onDragOver(MenuItem i, Object obj, int k) ;
}
