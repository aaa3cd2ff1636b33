/*
 * One party slot panel: a scaled background, an optional name label, two gauge bars cut to hpRatio
 * and mpRatio, and an alert icon when alertVisible is set. The two gradient bitmaps are painted
 * once in the constructor and cropped on each draw. dispose recycles them, so it belongs after the
 * last draw.
 */
package unnamed;

public class PartySlotWidget extends Component {
  private static final int barWidth = TextUtil.scaleX(37);
  private static final int barHeight = TextUtil.scaleX(2);
  
  public int index;
  public float hpRatio;
  public float mpRatio;
  public boolean alertVisible;
  public boolean dimmed;
  private  Bitmap2 barBackground  = UiImages.getIconSet(1)[1];
  private Bitmap2 alertIcon  = UiImages.getIconSet(1)[2];
  private Bitmap2  barFill;
  private Graphics barFillState;

  private Bitmap2    barSecondFill;
  private Graphics barSecondState;
  public  TextLabel   nameLabel;

  public PartySlotWidget() {  
    barFill = Bitmap2.create(barWidth, barHeight);
    barFillState = barFill.getGraphics();
   TextUtil.drawGradientStops(barFill, barFillState, KindTable.defaultStops);
   barSecondFill  = Bitmap2.create(barWidth, barHeight);
    barSecondState =  barSecondFill.getGraphics();
    TextUtil.drawGradientStops(barSecondFill, barSecondState, KindTable.altStops);
    nameLabel =  new TextLabel(null,TextUtil.scaleX(60),TextUtil.scaleX(12),true, false);
    nameLabel.posX = 4;
    nameLabel.posY = 1;
    this.setAlpha(153);
     enabled =     false;
   this.active = true;
  }

   
   
    @Override
   protected void draw(Graphics sb1) {
      sb1.translate(this.posX, this.posY);
       barBackground.setAlpha(getAlpha());
     // The 65 by 22 source image is drawn at the scaled size, so the panel grows with the display
     // scale.
     TextUtil.drawScaledImage(sb1, barBackground, 0, 0, TextUtil.scaleX(65),  TextUtil.scaleX(22), 
            0, 0, 65, 22, 65, 22);
	 
      // The name is hidden while SaveData2 is ready, unless the ScreenshotTaker flag is set.
      if (SaveData2.instance.ready != true || ScreenshotTaker.instance.flag == true) nameLabel.render(sb1);
      // a non-zero ratio always shows at least one pixel
      int iHP  = (int)((float)barWidth * hpRatio);
     // Example, if barWidth is 37: hpRatio 0.01 gives 0.37, which is cut to 0 and then raised to 1
     // pixel. A ratio of exactly 0 still draws nothing.
     int iHp = (hpRatio > 0.0F && iHP <= 0) ? 1 : iHP;
     sb1.drawRegion(barFill, TextUtil.scaleX(27),  TextUtil.scaleX(15), 0, 0, iHp, barHeight);
      iHP = (int)((float)barWidth * mpRatio);
     iHp = (mpRatio > 0.0F && iHP <= 0) ? 1 : iHP;
       sb1.drawRegion(barSecondFill, TextUtil.scaleX(27), TextUtil.scaleX(18), 0, 0, iHp, barHeight);
     if  (this.alertVisible)   {
       TextUtil.drawScaledImage(sb1, alertIcon, TextUtil.scaleX(1), TextUtil.scaleX(13), TextUtil.scaleX(25), TextUtil.scaleX(10),
                 0, 0, 25, 10, 25, 10);
    }
     sb1.translate(0, 0);
}
   
  @Override
public void dispose() {
    this.barFillState.flush();
    this.barFill.recycle();
     barSecondState.flush();
    barSecondFill.recycle();
}
}
