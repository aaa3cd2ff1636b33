/*
 * Parses an '&'-joined expression of flag terms (FLG_<flag>_<value>) and counter terms
 * (CNT_<counter><op><value>, op being '!', '<', '=' or '>') into parallel per-term arrays, then
 * evaluate tests the terms in order against QuestManager. Terms read the vars of the mission after
 * the current quest when that mission is active and numbered 5001 or more, otherwise the global
 * counters. matches wraps evaluate with level, slot and name checks; matchesName skips the state
 * test.
 */
package unnamed;

public final class Condition {

	public Condition(ConditionGroup conditionGroup) {
		this.group = conditionGroup;
		this.name = "";
		this.requiredSlot = -1;
	}

	public void parse(String expression, String name, int slot, String levelText) {
		int length = expression.length();
		int expressionCount = 1;

		for (int i = 0; i < length; i++) {
			if (expression.charAt(i) == '&') {
				expressionCount = expressionCount + 1;
			}
		}
		// One slot per '&'-separated term: "A&B&C" gives 3.
		this.flagNumbers = new byte[expressionCount];
		this.flagValues = new short[expressionCount];
		this.compareOps = new char[expressionCount];
		this.kinds = new byte[expressionCount];
		this.negated = new boolean[expressionCount];

		String[] expressions = ArrayUtil.split(expression, '&');

		int index;
		for (index = 0; index < expressions.length; index++) {
			if (expressions[index].charAt(0) == '!') {
				// negated holds the bit value the term expects: false after a '!' prefix, true
				// otherwise.
				this.negated[index] = false;
				expressions[index] = expressions[index].substring(1);
			} else {
				this.negated[index] = true;
			}

			String[] terms = ArrayUtil.split(expressions[index], '_');
			// A term with neither prefix keeps zeros in its slots and is evaluated as a flag term
			// on flag 0 with value 0.
			if (terms[0].equals("FLG")) {
				this.kinds[index] = 0;
				this.flagNumbers[index] = Byte.parseByte(terms[1]);
				this.flagValues[index] = Short.parseShort(terms[2]);
			} else if (terms[0].equals("CNT")) {
				// CNT_<counter digits><operator><value>
				this.kinds[index] = 1;
				char c = terms[1].charAt(0);
				int digitCount = 0;

				// Counts leading digits: for "CNT_3>10" the scan stops at '>' with digitCount 1,
				// giving counter 3, operator '>' and value 10.
				while ('9' >= c && c >= '0') {
					c = terms[1].charAt(digitCount + 1);
					digitCount++;
				}

				this.flagNumbers[index] = Byte.parseByte(terms[1].substring(0, digitCount));
				this.compareOps[index] = terms[1].charAt(digitCount);
				this.flagValues[index] = Short.parseShort(terms[1].substring(digitCount + 1, terms[1].length()));
			}
		}

		this.count = index;
		this.name = name;
		// Empty or non-numeric level text yields 0, which turns the level filter off.
		if (!levelText.equals("")) {
			try {
				this.levelFilter = Integer.parseInt(levelText);
			} catch (NumberFormatException e) {
				this.levelFilter = 0;
			}
		} else {
			this.levelFilter = 0;
		}

		this.requiredSlot = slot;
	}

	public boolean evaluate() {
		// A mission id of -1 (inactive) or below 5001 sends every term to the global counters.
		int missionId = MapGuide.currentQuestId() + 1;
		if (!QuestManager.instance.isMissionActive(missionId)) {
			missionId = -1;
		}

		boolean met = false;

		for (int i = 0; i < this.count; i++) {
			if (this.kinds[i] == 0) {
				if (missionId >= 5001) {
					// Passes when the stored bit equals negated[i].
					if (QuestManager.instance.getMissionVarBit(missionId, this.flagNumbers[i], this.flagValues[i]) == this.negated[i]) {
						met = true;
					} else {
						met = false;
					}
				} else if (QuestManager.instance.getCounterBit(this.flagNumbers[i], this.flagValues[i]) == this.negated[i]) {
					met = true;
				} else {
					met = false;
				}
			} else if (this.kinds[i] == 1) {
				int value;
				if (missionId >= 5001) {
					value = QuestManager.instance.getMissionVar(missionId, this.flagNumbers[i]);
				} else {
					value = QuestManager.instance.getCounter(this.flagNumbers[i]);
				}

				// An unknown operator leaves met as the previous term set it, false for the first
				// term.
				switch (this.compareOps[i]) {
					case '!':
						if (value != this.flagValues[i]) {
							met = true;
						} else {
							met = false;
						}
						break;
					case '<':
						if (value < this.flagValues[i]) {
							met = true;
						} else {
							met = false;
						}
						break;
					case '=':
						if (value == this.flagValues[i]) {
							met = true;
						} else {
							met = false;
						}
						break;
					case '>':
						if (value > this.flagValues[i]) {
							met = true;
						} else {
							met = false;
						}
						break;
					default:
						break;
				}
			}

			// Stops at the first failing term; with no terms met stays false.
			if (!met) {
				break;
			}
		}

		return met;
	}

	public boolean matchesName(String id) {
		int lowWord = PacketUtil.getLowWord();
		// Checks only the level filter and the name; slot and quest state are not consulted.
		return this.levelFilter != 0 && lowWord != this.levelFilter ? false : this.name.equals(id);
	}

	public boolean matches(String id, int index) {
		// Level and slot are tested before evaluate, so state is read only for conditions passing
		// both; requiredSlot -1 accepts any index.
		return (this.levelFilter == 0 || PacketUtil.getLowWord() == this.levelFilter)
				&& (this.requiredSlot == -1 || this.requiredSlot == index)
				&& this.evaluate()
				&& this.name.equals(id);
	}

	public int count;
	/**
	 * Owning group, fixed at construction.
	 */
	final ConditionGroup group;
	private String name;
	private int requiredSlot;
	private int levelFilter;
	private byte[] flagNumbers;
	private short[] flagValues;
	private char[] compareOps;
	private byte[] kinds;
	private boolean[] negated;
}
