/*
 * Drives three timed effects from update(), each running while its duration field is zero or more
 * and switched off by setting that field to -1. The effects are a full-screen black overlay that
 * fades out, holds, then fades back in, a camera tilt pulse, and a zoom sweep on the Effect step.
 * startFade and restartFade set up the overlay, and reset sets up the zoom.
 */
package unnamed;

public class FadeEffect
implements GameStep {
public int phase;
public int holdTime;
public int fadeTime;
int elapsed;
int pulseTime;
boolean active;
int phaseTimer;
int fadeDuration;
int pulseDuration;
float pulseStrength;

public FadeEffect() {
  fadeDuration = -1;
  pulseDuration = -1;
  pulseStrength = 1.0F;
  fadeTime = -1;
}

public void reset() {
  elapsed = 0;
  // Starts a 1000 ms zoom sweep from elapsed 0. updateFade then runs it on each frame until
  // elapsed reaches the duration.
  fadeDuration = 1000;
}

public void startFade(int timeMs) {
  phase = 0;
  active = false;
  phaseTimer = 0;
  // The same time is used for both the fade to black and the fade back; holdTime 0 means the black
  // hold phase is skipped.
  fadeTime = timeMs;
  holdTime = 0;
}

@Override
public void update(GameLoop loop) {
  if (fadeTime >= 0) { renderFade(loop); }
  if (pulseDuration >= 0) updatePulse(loop);
  if (fadeDuration >= 0) updateFade(loop);
}

void updateFade(GameLoop loop) {
  if (fadeDuration >= 0) {
    // Once elapsed reaches the duration, the sweep turns itself off. Elapsed still advances on
    // that last call.
    if (elapsed >= fadeDuration) {
      fadeDuration = -1;
    }
    else {
      Camera camera = Camera.instance;
      Effect effect = (Effect)loop.getStepManager().findStep(Effect.class);
      if (effect != null)
        effect.zoom = Geometry.interpolate(30.4F, (float) (fadeDuration - elapsed) / fadeDuration, camera.fieldOfView);
    }
    elapsed += GameLoop.frameMs;
  }
}

public boolean isFading() {
  // True only for a positive fadeTime, so an overlay started with 0 ms runs but reports false.
  return (fadeTime > 0);
}

@Override
public void dispose() {}

void updatePulse(GameLoop loop) {
  // The tilt is the product of two cosines, one cycling every 200 ms and one over the whole pulse,
  // scaled by pulseStrength.
  float angle = pulseStrength * MathUtil.cosDeg(pulseTime % 200) * MathUtil.cosDeg(pulseTime % pulseDuration);
  Camera.instance.extraTilt = angle;
  pulseTime += GameLoop.frameMs;
  if (pulseTime >= pulseDuration) {
    // Levels the camera again before the pulse is turned off.
    Camera.instance.extraTilt = 0.0F;
    pulseDuration = -1;
  }
}

public void cancel() {
  fadeTime = -1;
  active = false;
}

// phase 0: fade to black, phase 2: hold black, phase 1: fade back in
void renderFade(GameLoop loop) {
  int color;
  // Set true only on the frame that ends the fade to black, so that frame does not advance
  // phaseTimer.
  active = false;

  if (phase == 0) {
    if (phaseTimer >= fadeTime) {
      phaseTimer = 0;
      active = true;
      phase = (holdTime <= 0) ? 1 : 2;
    }
  } else if (phase == 2) {
    if (phaseTimer >= holdTime) {
      phaseTimer = 0;
      phase = 1;
    }
  } else if (phase == 1 &&
    phaseTimer >= fadeTime) {
    // Ends the overlay without drawing on that frame.
    fadeTime = -1;
    return;
  }
  if (phase == 0) {
    // Alpha rises with time in integer math: fadeTime 500 and phaseTimer 250 give 63750/500 = 127.
    color = Graphics.argb(0, 0, 0, phaseTimer * 255 / fadeTime);
  } else if (phase == 1) {
    color = Graphics.argb(0, 0, 0, 255 - phaseTimer * 255 / fadeTime);
  } else {
    color = Graphics.argb(0, 0, 0, 255);
  }
  loop.graphics.setColor(color);
  loop.graphics.fillRect(0, 0, Screen2.getWidth(), Screen2.getHeight());

  if (!active) {
    phaseTimer += GameLoop.frameMs;
  }
}

public void fadeIn() {
  startFade(500);
}

public void restartFade() {
  phase = 0;
  // With the timer already at fadeTime, the next renderFade leaves phase 0 at once, so the screen
  // jumps straight to black.
  phaseTimer = fadeTime;
  active = true;
}
}
