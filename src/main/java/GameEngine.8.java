public class GameEngine {
  public int specialCount;
  public int extraValue;
  public int finish1Time;
  public int expectedSpeed;
  public int savedScore;
  public boolean active2;
  public int targetOffset;
  public int finishRelativeTime;
  public ByteTable def;

  // Speeds and offsets are fixed-point values with 10 fractional bits.
  public int applyAction(int dt, int action) {
    // Stays -1 unless action 1 or 3 passes isAllowed.
    int cornerEffect = -1;
    if (zoom != 0){
        return -1;
    }
    if (action == 0){
        return -1;
    }
  
    if (isDirectional(action)) {
      // The product's sign is negative only when bias and heading point opposite ways.
      if ((this.bias == 0) || ((int) ((long) this.bias * this.heading >> 10) < 0))
      {
        if (isAllowed(action, this)) {
          if (action == 1){ cornerEffect = 5;}
          else if (action == 3){ cornerEffect = 7;
          }
          adjustGear(0, this);
          int currentSpeed = this.speed;
          // Example: speed 10240 (10.0) gives 102400/52 = 1969.
          this.expectedSpeed = ((int) ((long) currentSpeed * currentSpeed >> 10) / 52);
          this.state = 0;
          this.mode = 0;
          this.adjustX = 0;
          
          if (this.bias != 0) {
            int targetHeading = this.bias * -1 / ((int) (((long) this.speed << 10) / this.expectedSpeed) * 1000 >> 10);
            int absHeading = this.heading < 0 ? -this.heading : this.heading;
            int absTarget = targetHeading < 0 ? -targetHeading : targetHeading;
            // Heading is only ever replaced by a larger magnitude, never reduced.
            if (absHeading < absTarget) {
              this.heading = targetHeading;
            }
          }
          
          if (((GameWorld) menu.current).saveData == this.owner) {
            getOrLoadPage(8, false, ((GameWorld) menu.current).engine);
          }
        }
      } 
      return cornerEffect;
    } else if ((18 == action) || (16 == action)) {
      if (18 == action) {
        this.mode2 = 1;
        this.score += 10000;
      } else  
        {
          this.savedScore = this.score;
          this.mode2 = 2;
        }
        this.specialCount += 1;
        return cornerEffect;
	}
    else if (20 == action) {
      this.dirty = true;
      return cornerEffect;
    }

    // speedInLimit is 10.0 minus |bias|, so it shrinks as bias grows. Dividing by 10 gives a
    // 1.0-based factor, e.g. bias 5120 gives 512 (0.5).
    int absBias = this.bias < 0 ? -this.bias : this.bias;
    int speedInLimit = 10240 - absBias;
    
    int speedInLimitCoef = speedInLimit / 10;
    // Each action owns 14 consecutive entries in params. Offsets 0 and 10 to 13 are read here.
    int carSteering = this.def.params[(14 * action + 11)];
    if (carSteering > 0) {
      int vectorSpeedBreak = this.speed * carSteering / 100 >> 10;
      int vectorSpeedBreak1KmH = this.speed >> 10;

      // Clamped to zero or below, so the limit only grows once speed passes 142 whole units. At
      // speed 200 the limit is -58*20/100 = -11, which adds 11 to vectorSpeedDiff.
      int delta1 = 142 - vectorSpeedBreak1KmH;
      if (delta1 > 0) delta1 = 0;

      int vectorSpeedBreakLimit100 = delta1 * 20;
      int vectorSpeedBreakLimit = vectorSpeedBreakLimit100 / 100;

      int vectorSpeedDiff = vectorSpeedBreak - vectorSpeedBreakLimit;

      int vectorSpeedBreakCoef = speedInLimitCoef * vectorSpeedDiff;

      int resultHead = this.attackOffset - vectorSpeedBreakCoef;
      setPosition(resultHead, this);
    }
    int rp = this.rowIndex;

    if (1 == this.def.params[(14 * action + 0)]) {
      this.active2 = true;

      boolean canBrakeLeft = canMove(this.baseOffset + dt, rp, true, false, this);
      boolean canBrakeRight = canMove(this.baseOffset + dt, rp, false, false, this);
      switch (this.entryCount)
      {
      case 0:
        if ((canBrakeLeft) && (canBrakeRight))
        {
          setSpeedPhase(randomShort((short) 0, (short) 1) == 0, action, this);
        }
        else if (canBrakeLeft) { setSpeedPhase(true, action, this);
        }
        else if (canBrakeRight) { setSpeedPhase(false, action, this);
        }
        else
        {
          // search ever farther rows on both sides until one is free
          int distance = 1;
          // The loop ends only when rowIndex changes. At each distance the higher row is tried
          // before the lower one. The search gives up with -1 beyond camera.maxShift.
          while (this.rowIndex == rp) {
            if (canMove(this.baseOffset + dt, this.rowIndex + distance, false, false, this)){
              this.rowIndex += distance;
              continue;
            }
            if (canMove(this.baseOffset + dt, this.rowIndex - distance, true, false, this)){
                this.rowIndex -= distance;
            } else {
               distance++; if (distance > this.owner.camera.maxShift) { 
                    return -1;
                     }
                   }
                 }
               }
    
        break;
      case 1:
      case 2:
        int rotationDirection = 1 == this.entryCount ? 1 : 0;

        if ((int) ((long) this.bias * this.heading >> 10) >= 0) {
          boolean gearObstacleRight = ((rotationDirection != 0) && (canBrakeLeft)) || ((rotationDirection == 0) && (canBrakeRight));
          if (gearObstacleRight)
            setSpeedPhase(1 == this.entryCount, action, this);
          else
            setSpeedPhase(1 != this.entryCount, action, this);
        } else {
          boolean gearObstacleLeft = ((rotationDirection != 0) && (canBrakeRight)) || ((rotationDirection == 0) && (canBrakeLeft));
          this.bias = 0;
          if (gearObstacleLeft)
            setSpeedPhase(1 != this.entryCount, action, this);
          else {
            setSpeedPhase(1 == this.entryCount, action, this);
          }
        }
      }

    }

    chooseFrame(12, action, this);

    // Percentage of speed kept. With bias 0, speedInLimitCoef is 1024 and k1 equals params[12].
    // With |bias| at 10240 the coefficient is 0 and k1 is 100, leaving speed unchanged.
    int k1 = 100 - (speedInLimitCoef * (100 - this.def.params[(14 * action + 12)]) >> 10);
    int k2 = k1 * this.speed / 100;

    int startSpeed = this.speed;
    this.speed = k2;

    this.targetOffset = (this.speed * this.def.params[(14 * action + 13)] / 100);

    carSteering = this.def.params[(14 * action + 10)];
    if (carSteering != 0) {
      // Previous adjustX and state are kept before being overwritten.
      this.finish1Time = this.adjustX;
      this.finishRelativeTime = this.state;

      this.state = 2;
      this.crashCount = (startSpeed * carSteering / 100);
      this.adjustX = (this.crashCount * 2000 / 50 >> 10);
      // Caps speed * adjustX / 1000 at 157696. The cap is turned back into adjustX, and crashCount
      // is rederived by inverting the *2000/50 scaling.
      if (this.speed * this.adjustX / 1000 > 157696) {
        this.adjustX = ((157696 << 10) / this.speed * 1000 >> 10);
        this.crashCount = ((this.adjustX << 10) * 50 / 2000);
      }
    }

    // Skipped when adjustX is zero, which avoids dividing by it.
    if (this.adjustX > 0) {
      int accel = (this.targetOffset - this.speed) * 1000 / this.adjustX;
      accel = accel < 0 ? -accel : accel;
      this.expectedSpeed = accel;
    }

    return cornerEffect;
  }
}
