/*
 * Holds one CharacterList row's name, optional creature and owning list.
 */
package unnamed;

class CharacterListEntry {

    public String name;
    public Creature character;
    final CharacterList owner;

    CharacterListEntry(CharacterList owner) {
        this.owner = owner;
    }
}
