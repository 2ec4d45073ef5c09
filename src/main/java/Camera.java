/**
 * Keeps one shared view that follows a BaseScreen target and exposes its position in whole pixels
 * through getX and getY, while storing it in fixed point (value × 1000000). setTarget hands over a
 * new target and clears the settled flag. updateCamera then steps the view centre toward the
 * target's screen position, limited by the ease speed scaled by delta/1000. snapTo jumps straight
 * there instead. isSettled becomes true after snapTo, or once both axes arrive in the same update.
 */
public final class Camera {
	private static Camera m_self;
    int x;
    int y;
    int width;
    int height;
    
    /**
     * Per-axis fixed-point speed; updateCamera multiplies it by delta/1000 to get the largest step
     * for one update.
     */
    int easeX;
    int easeY;

    int deltaX;
    int deltaY;
    
    private BaseScreen target;
    private boolean settled;

    public Camera () {
    	x = 0;
    	y = 0;
    	width = 0;
    	height = 0;
    	easeX = GameConfig.cameraSpeedX;
    	easeY = GameConfig.cameraSpeedY;
    	
    	settled = true;
    }
    
    public static Camera getInstance() {
    	if(m_self == null) m_self = new Camera();
    	return m_self;
    }

    public final void updateCamera(int delta) {
        if (this.target != null) {
            int targetSX = Utilities.toFixed(Engine.getInstance().getGameScreen().getScreenX(this.target.x, this.target.y, this.target.variant));
            int targetSY = Utilities.toFixed(Engine.getInstance().getGameScreen().getScreenY(this.target.x, this.target.y, this.target.variant));
            if (this.target.isBlock()) {
            	PlayScreen pScreen = (PlayScreen)this.target;
                targetSX += pScreen.offsetX;
                targetSY += pScreen.offsetY;
            }

            int midX = this.x + this.width / 2;
            int midY = this.y + this.height / 2;
            this.deltaX = targetSX - midX;
            this.deltaY = targetSY - midY;
            // Both arguments are whole fixed values, so for delta = 16 this yields 16 * 1000000 /
            // 1000 = 16000, the fixed form of 0.016.
            int frac = (int)Utilities.fixedDivide(delta * 1000000L, 1000000000L);
            boolean done = false;
            boolean doneY = false;
            // With easeX = 1000 and frac = 16000, maxX is 16. A gap smaller than that lands the
            // centre exactly on the target instead of overshooting. A zero step, as when delta is
            // 0, never counts as arrival.
            int maxX = (int)Utilities.fixedMultiply(this.easeX, frac);
            if (Math.abs(this.deltaX) < Math.abs(maxX)) {
                this.x = targetSX - this.width / 2;
                done = true;
            } else {
                this.x += (this.deltaX > 0 ? maxX : -maxX);
            }

            int maxY = (int)Utilities.fixedMultiply(this.easeY, frac);
            if (Math.abs(this.deltaY) < Math.abs(maxY)) {
                this.y = targetSY - this.height / 2;
                doneY = true;
            } else {
                this.y += (this.deltaY > 0 ? maxY : -maxY);
            }

            // settled is only raised when both axes arrived in the same update; only setTarget
            // clears it.
            if (done && doneY) {
                this.settled = true;
            }
        }
    }

    public final void setTarget(BaseScreen target) {
        this.target = target;
        this.settled = false;
    }
    
    public final void snapTo(BaseScreen target) {
    	this.setTarget(target);
        int targetSX = Utilities.toFixed(Engine.getInstance().getGameScreen().getScreenX(target.x, target.y, target.variant));
        int targetSY = Utilities.toFixed(Engine.getInstance().getGameScreen().getScreenY(target.x, target.y, target.variant));
        if (target.isBlock()) {
        	PlayScreen pScreen = (PlayScreen)target;
            targetSX += pScreen.offsetX;
            targetSY += pScreen.offsetY;
        }
        this.x = targetSX - this.width / 2;
        this.y = targetSY - this.height / 2;
        this.settled = true;
    }

    public final boolean isSettled() { return this.settled; }
    public final int getX() { return Utilities.toInt(this.x); }
    public final int getY() { return Utilities.toInt(this.y); }
    public final void setEaseX(int value) { this.easeX = value; }
    public final void resetEaseX() { this.easeX = GameConfig.cameraSpeedX; }
    public final void setEaseY(int value) { this.easeY = value; }
    public final void resetEase() { this.easeX = GameConfig.cameraSpeedX; this.easeY = GameConfig.cameraSpeedY; }
    public final void resetEaseY() { this.easeY = GameConfig.cameraSpeedY; }
}
