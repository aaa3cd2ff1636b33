/*
 * Holds one text entry of a ScrollList2 together with the list that created it.
 */
package unnamed;

class ListItem {
	public String text;
	final ScrollList2 owner;
	
	ListItem(ScrollList2 instance) {
		owner = instance;
	}
}
