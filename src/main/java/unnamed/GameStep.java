/*
 * Contract for a step: update it each loop, dispose it when removed.
 */
package unnamed;

public interface GameStep {
	void update(GameLoop loop);

	void dispose();
}
