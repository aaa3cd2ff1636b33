/*
 * Collects Condition objects in an array that grows by one copy per addCondition and answers
 * all-of and any-of queries over them: allMet and allMetByName return true for an empty group,
 * anyMet returns false.
 */
package unnamed;

final class ConditionGroup {

	Condition[] conditions = null;

	public ConditionGroup() {
		this.conditions = new Condition[0];
	}

	/**
	 * The arguments reach parse in order, so id becomes the condition's name and name becomes its
	 * level-filter text.
	 */
	public void addCondition(String expression, String id, int index, String name) {
		Condition[] conditionsCopy = new Condition[this.conditions.length + 1];

		int i;
		for (i = 0; i < this.conditions.length; i++) {
			conditionsCopy[i] = this.conditions[i];
		}

		Condition condition = new Condition(this);
		condition.parse(expression, id, index, name);
		conditionsCopy[i] = condition;
		this.conditions = conditionsCopy;
	}

	public boolean allMet() {
		boolean met = false;

		for (int i = 0; i < this.conditions.length; i++) {
			if (!this.conditions[i].evaluate()) {
				return met;
			}
		}

		met = true;
		return met;
	}

	public boolean allMetByName(String id) {
		boolean met = false;

		for (int i = 0; i < this.conditions.length; i++) {
			if (!this.conditions[i].matchesName(id)) {
				return met;
			}
		}

		met = true;
		return met;
	}

	public boolean anyMet(String id, int index) {
		boolean met = false;

		for (int i = 0; i < this.conditions.length; i++) {
			// Stops at the first condition that matches.
			met = this.conditions[i].matches(id, index);
			if (met) {
				break;
			}
		}

		return met;
	}
}
