/*
 * Slider that, in fullscreen, jumps to the step nearest an active pointer over its bar, with the
 * bar extended by one step width on each side.
 */
package unnamed;

public class SnapSlider extends Slider {
    public SnapSlider(String str, int i, int i2, int i3, int i4, int i5, int i6) {
        super(str, i, i2, i3, i4, i5, i6);
    }

    @Override // unnamed.Slider
    protected void advance() {
        super.advance();
        if (ViewHandler.instance.fullscreen) {
            // Pixels per step: width2 100, step 10 and a range of 100 give 10.
            int i = (this.width2 * this.step) / (this.max - this.min);
            for (int i2 = 0; i2 < EffectSlot.getSlots().length; i2++) {
                EffectSlot effectSlot = EffectSlot.getSlots()[i2];
                if (effectSlot.active && ((this.posX + this.width) - this.width2) - i <= effectSlot.startX && effectSlot.startX <= this.posX + this.width + i && this.posY <= effectSlot.startY && effectSlot.startY <= this.posY + this.height) {
                    int i3 = effectSlot.startX - ((this.posX + this.width) - this.width2);
                    Slider slider = this;
                    // Rounds to the nearest step mark: a tap 37 pixels in gives (37+5)/10 = 4,
                    // then 4*10*100/100/10*10 = 40, measured from zero; handleInput clamps it
                    // afterwards.
                    slider.value = ((i3 + (i / 2)) / i) * i * (slider.max - this.min);
                    this.value /= this.width2;
                    this.value /= this.step;
                    this.value *= this.step;
                    return;
                }
            }
        }
    }
}
