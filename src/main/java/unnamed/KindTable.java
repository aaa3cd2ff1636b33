/*
 * Maps slot numbers looked up from message text to named equipment kinds, sorts items into kind
 * indexes by category or id, loads the effect-type table and picks background gradients for a
 * target's status effects. loadKinds must run before the kind and key fields or valueForKey mean
 * anything; until then they are all 0.
 */
package unnamed;

/** Kind table: slot lookups, item categories and background gradients. */
public class KindTable{
	public static String[] kinds;
	public static int kindA;
	public static int kindB;
	public static int kindC;
	public static int kindD;
	public static int kindE;
	public static int kindF;
	public static int kindG;
	public static int keyA  ;
	public static int keyB  ;
	public static int keyC  ;
	public static int keyD  ;
	public static int keyE  ;
	public static int keyF  ;
	public static int keyG  ;
	public static int keyH  ;
	public static String	kindHeader;
	public static String	kindFooter;
	/** Kinds named by what they hold; set from the kinds above by loadKinds (bankA order A,B,C,D,E,F,keyG,G). */
	public static int weaponKind, shieldKind, headKind, bodyKind, accessoryKind, ammoSlot, equipKind;
	/** The five equipment kinds in menu order, and the kinds whose icon sits at tile n. */
	public static int firstKind, secondKind, thirdKind, fourthKind, fifthKind;
	public static int KIND_ROW_1, KIND_ROW_2, KIND_ROW_3, KIND_ROW_4, KIND_ROW_6, KIND_ROW_7, KIND_ROW_8;
	public static final int[] defaultStops={16184244, 16624462, 10713676};
	public static final int[][] stopSets={
		null,
		{13427096, 2272312, 22354},
		{16775065, 16773376, 12036608},
		{14260155, 9126025, 3211338},
		null,
		{13427096, 2272312, 22354},
		{4805987, 3291468, 1776411},
		{12566463, 7368825, 2896179},
		null,
		null,
		null,
		null,
		null,
		null,
		null,
};
	public static final int[] altStops={14214891, 8757952, 3036559};

	/**
	 * After loadKinds most keys equal their kind and map to themselves; keyG maps to kindF and
	 * unknown keys to 0. When two keys hold the same slot, the first test wins.
	 */
	public static int valueForKey(int key){
		if (key==keyA)return kindA;
		else if (key==keyB)return kindB;
		else if (key==keyC)return kindC;
		else if (key==keyD)	return kindD;
		else if (key==keyE)	return kindE;
		else if (key==keyF)	return kindF;
		else if (key==keyG)	return kindF;
		else if (key==keyH)	return kindG;
		else return 0;
	}

	/**
	 * The 390000 to 390999 id range is tested alongside categories 1 and 21, so such items return
	 * 0 whatever their category. Category 5 gives 1, 36 gives 6 and 25 gives -1.
	 */
	public static int kindOf(ItemDef item){
		int category = item.getCategory();
		if(category == 1 || category == 21 || isRange390000(item))
			return 0;
		if(category == 2)
			return 4;
		if(category == 3)
			return 5;
		if(4 <= category && category <= 10)
			return 1;
		if(11 <= category && category <= 20)
			return 3;
		if(30 <= category && category <= 35)
			return 2;
		if(36 <= category && category <= 38)
			return 6;
		return -1;
	}

	//ターゲットの背景表示
	public static int drawTargetList(Creature target,int current,Bitmap2 image,Graphics g){
		// Walks effects from the highest index down and draws the first active one with a stop set
		// that is not current. With effects 2 and 6 active and current 6 it draws 2 and returns 2;
		// passed 2 next time, it returns 6, so the background alternates. A return of -1 means the
		// default gradient was drawn.
		if (target.statusFlags!=0){
			boolean app=false;
			for (int j=stopSets.length-1; j>=0; j--) {
				if(StatusEffects.hasEffect(target, j)&&stopSets[j]!=null)app=true;
				if(StatusEffects.hasEffect(target, j)&&j!=current&&stopSets[j]!=null) {
					TextUtil.drawGradientStops(image,g,stopSets[j]);
					return j;
				}
			}
			// Only the current effect is active: keep the background as drawn
			if (app)
				return current;
			TextUtil.drawGradientStops(image,g,defaultStops);
		}
		else{
			if (current<0)
				return current;
			TextUtil.drawGradientStops(image,g,defaultStops);
		}
		return -1;
	}

	public static void loadKinds()
	{
		kindA = PartsManager.instance.findSlot(MessageLog.getMessage(172));
		kindB = PartsManager.instance.findSlot(MessageLog.getMessage(173));
		kindC = PartsManager.instance.findSlot(MessageLog.getMessage(175));
		kindD = PartsManager.instance.findSlot(MessageLog.getMessage(177));
		kindE = PartsManager.instance.findSlot(MessageLog.getMessage(178));
		kindF = PartsManager.instance.findSlot(MessageLog.getMessage(179));
		kindG = PartsManager.instance.findSlot(MessageLog.getMessage(176));
		keyA=kindA;
		keyB=kindB;
		keyC=kindC;
		keyD=kindD;
		keyE=kindE;
		keyF=kindF;
		// keyG is the only key looked up on its own, from message 180, and it also becomes
		// ammoSlot.
		keyG=PartsManager.instance.findSlot(MessageLog.getMessage(180));
		keyH=kindG;
		weaponKind=firstKind=equipKind=KIND_ROW_1=kindA;
		shieldKind=secondKind=KIND_ROW_2=kindB;
		headKind=thirdKind=KIND_ROW_6=kindC;
		bodyKind=fourthKind=KIND_ROW_3=kindD;
		accessoryKind=fifthKind=KIND_ROW_4=kindE;
		KIND_ROW_8=kindF;
		KIND_ROW_7=kindG;
		ammoSlot=keyG;
		kinds=ViewStrings.getStrings(28)[0];
		kindHeader=ViewStrings.getStrings(28)[1][0];
		kindFooter=ViewStrings.getStrings(28)[1][1];
	}

	public static boolean isRange390000(ItemDef itemdata){
		return 390000<=itemdata.id && itemdata.id<=390999;
	}

	public static Object[] loadKoukaTypes() {
		GameLoop.runGc();
		// The first line is skipped; each other line is split on commas into id, name and tip,
		// giving three parallel arrays. An empty file makes the array size -1 and throws, and a
		// non-numeric id throws NumberFormatException.
		String []strs = TextUtil.readLinesFrom("ui/txt/kouka_type.csv", ResourceLoader.getInstance());
		int []ids = new int[strs.length-1];
		String []str = new String[ids.length];
		String []tips = new String[ids.length];
		
		for (int i=0; i<ids.length; ++i) {
			String token[] = TextUtil.splitString(strs[i+1], ",");
			ids[i] = Integer.parseInt(token[0]);
			str[i] = token[1];
			tips[i] = token[2];
		}
		return new Object[]{ids,str,tips};
	}

	public static boolean isRange14950(ItemDef itemdata){
		return 14950<=itemdata.id && itemdata.id<=14959;
	}

	public static boolean isType18(ItemDef itemdata){
		return itemdata.getCategory()==18;
	}
}
