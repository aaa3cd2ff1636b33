/*
 * Holds one RatingList row's text, flag, rating and owning list.
 */
package unnamed;

class RatingEntry {

    public String text;
    public boolean flag;
    public int rating;
    final RatingList owner;

    RatingEntry(RatingList owner) {
        this.owner = owner;
    }
}
