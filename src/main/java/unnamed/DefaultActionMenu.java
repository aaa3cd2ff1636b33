/*
 * Action menu whose background sprite is given transform (0, 1).
 */
package unnamed;

public class DefaultActionMenu extends PokemonActionMenu
{
  public DefaultActionMenu()
  {
    menuBackground.setTransform(0, 1);
  }
}
