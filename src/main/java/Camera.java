/**
 * Keeps one shared viewport in static fields: a 240 by 320 view with top-left camX, camY, mirrored
 * in cameraRect, held inside a limits rectangle of absolute left, top, right and bottom edges.
 * setBounds must run first, because it allocates cameraRect and viewRect, which setViewRect,
 * setCurrent and setPosition2 use. setCurrent must run before update, which reads limits. Each
 * update steps a scripted pan from panTo or moves toward framing the focus actor, then clamps to
 * limits and moves at most panSpeed per axis. Camera instances only supply bounds and edge flags
 * for setCurrent.
 */
public final class Camera extends Actor
{
	private static short camX;
	private static short camY;
	private static short viewWidth;
	private static short viewHeight;
	private static short[] viewRect;
	private static short[] cameraRect;
	private static short[] limits;
	private static Actor focus;
	public static Camera current;
	public static int panSpeed = 10;
	/**
	 * Tenths of the view between the focus and the view edge chosen by the focus's state[15]. With
	 * viewWidth 240 and a value of 5, case 0 puts the focus 24 * 5 = 120 pixels from the left,
	 * which is the centre.
	 */
	public static int tileSteps = 5;
	private static boolean following;
	private static short targetX2;
	private static short targetY2;
	private static short lastX;
	private static short lastY;
	private static short moveSpeed;
	private static Actor followTarget;
	
	private byte[] flags;
	
	
	static 
	{
		targetX2 = -1;
		targetY2 = -1;
		lastX = -1;
		lastY = -1;
		moveSpeed = 0;
	}
	
	public final void prepare() 
	{
		stats = new int[2];
		stats[0] = state[19];
		stats[1] = state[20];
		// Edge flags are stored in the order setCurrent reads them: left, right, top, bottom,
		// taken from state[17], state[18], state[15] and state[16].
		flags = new byte[4];
		flags[0] = (byte)state[17];
		flags[1] = (byte)state[18];
		flags[2] = (byte)state[15];
		flags[3] = (byte)state[16];
	}
	
	public final short encodeShort(short index) 
	{
		return -1;
	}
	public final byte encodeByte(short index) 
	{
		return -1;
	}
	
	public final boolean runStep(short phase) {
		return false;
	}
	
	public final boolean overlaps(Actor unit) 
	{
		short[] bbox;
		bbox = getBounds();
		// Tests the other actor's position against this camera's bounds, shrunk by state[21] on
		// the left and right and by state[22] on the top and bottom.
		return GameUtil.isPointInRect(unit.state[8],unit.state[9],
				bbox[0] + state[21],bbox[1] + state[22],bbox[2] - state[21],bbox[3] - state[22]);
	}
	
	public final void startAction(short action,short pal) {
		return;
	}
	
	public static void setBounds(short left,short upper,short right,short lower) {
		camX = 0;
		camY = 0;
		viewWidth = 240;
		viewHeight = 320;
		(cameraRect = new short[4])[0] = camX;
		cameraRect[1] = camY;
		cameraRect[2] = (short)(camX + viewWidth);
		cameraRect[3] = (short)(camY + viewHeight);
		viewRect = new short[4];
		Camera.current = null;
	}
	public static void setViewRect(int x,int y,int w,int h) {
		viewRect[0] = 0;
		viewRect[1] = 0;
		viewRect[2] = (short) w;
		viewRect[3] = (short) h;
	}
	
	public static void setCurrent(Camera current2, boolean immediate) 
	{
		Camera.current = current2;
		short[] bounds;
		short[] limits2;
		byte[] flags;
		bounds = null;
		limits2 = null;
		flags = null;
		if(current2 == null) {
			bounds = viewRect;
			flags = new byte[] { 1,1,1, 1};
		}else{
			bounds = Camera.current.getBounds();
			flags = Camera.current.flags;
		}
		// An edge comes from the camera bounds only when its flag is 1; otherwise it falls back to
		// viewRect. A camera can therefore bound only the left and right, for example, while the
		// top and bottom stay at the full view rectangle.
		limits2 = new short[] {
				(flags[0] == 1 ? bounds[0] : viewRect[0]),
				(flags[2] == 1 ? bounds[1] : viewRect[1]),
				(flags[1] == 1 ? bounds[2] : viewRect[2]),
				(flags[3] == 1 ? bounds[3] : viewRect[3]),
		};
		Camera.limits = limits2;
		if(immediate) {
			update(true);
		}
	}
	
	public static void panTo(Actor unit, short x, short y, short speed) 
	{
		int h;
		int w;
		w = Effects.tileMap.getWidth();
		h = Effects.tileMap.getHeight();
		// Centre x is clamped so the view stays on the map. A map narrower than 240 is centred;
		// otherwise x is kept between 120 and width minus 120. On a 400-wide map, x = 300 becomes
		// 280.
		if(w < 240) {
			x = (short)(w / 2);
		}else if(x - 120 < 0) {
			x = 120;
		}else if(x + 120 > w) {
			x = (short)(w - 120);
		}
		if(h < 320) {
			y = (short)(h / 2);
		}else if(y - 160 < 0) {
			y = 160;
		}else if(y + 160 > h) {
			y = (short)(h - 160);
		}
		Camera.following = true;
		Camera.followTarget = unit;
		// Stores the top-left the view should reach, not the centre. The unit must be non-null,
		// because update clears its waiting flag when the pan ends.
		Camera.targetX2 = (short)(x - 120);
		Camera.targetY2 = (short)(y - 160);
		Camera.lastX = -1;
		Camera.lastY = -1;
		Camera.moveSpeed = speed;
	}
	
	public static void update(boolean instant) 
	{
		short focusX;
		short focusY;
		short minX;
		short minY;
		int newX;
		int newY;
		int curX;
		int curY;
		boolean animDone;
		focusX = 0;
		focusY = 0;
		minX = 0;
		minY = 0;
		animDone = false;
		if(Camera.focus == null && Camera.following) 
		{
			curX = camX;
			curY = camY;
			// If the last step left the position unchanged, for instance because the clamp below
			// pulled it back, the pan ends where it is and does not snap.
			if(curX == Camera.lastX && curY == Camera.lastY) {
				animDone = true;
			}else if(GameUtil.approxHypot(Camera.targetX2 - curX,
					Camera.targetY2 - curY) < Camera.moveSpeed)
			{
				animDone = true;
				curX = Camera.targetX2;
				curY = Camera.targetY2;
			}else{
				Camera.lastX = camX;
				Camera.lastY = camY;
				int atan2 = GameUtil.atan2(Camera.targetX2 - curX,-(Camera.targetY2 - curY));
				int cos = GameUtil.cos(Camera.moveSpeed,atan2);
				int sin = -GameUtil.sin(Camera.moveSpeed,atan2);
				curX += cos;
				curY += sin;
			}
			setPosition2((short)curX, (short)curY);
			if(animDone) 
			{
				followTarget.waiting = false;
				targetX2 = -1;
				targetY2 = -1;
				moveSpeed = 0;
				followTarget = null;
				following = false;
			}
		}
		newX = curX = camX;
		newY = curY = camY;
		if(Camera.focus != null) 
		{
			focusX = Camera.focus.state[8];
			focusY = Camera.focus.state[9];
		}
		if(Camera.focus != null) 
		{
			switch(Camera.focus.state[15]) {
			case 0:
				newX = focusX - (viewWidth / 10) * Camera.tileSteps;
				newY = focusY - viewHeight / 2;
				break;
			case 1:
				newX = focusX - (viewWidth / 10) * (10 - Camera.tileSteps);
				newY = focusY - viewHeight / 2;
				break;
			case 2:
				newY = focusY - (viewHeight / 10) * Camera.tileSteps;
				newX = focusX - viewWidth / 2;
				break;
			case 3:
				newY = focusY - (viewHeight / 10) * (10 - Camera.tileSteps);
				newX = focusX - viewWidth / 2;
				break;
			}
		}
		minX = Camera.limits[0];
		minY = Camera.limits[1];
		// These are spans, not far edges. When a span is no larger than the view, the view is
		// centred on it: limits 0 to 200 give newX = 0 + 100 - 120 = -20.
		int maxX = Camera.limits[2] - Camera.limits[0];
		int maxY = Camera.limits[3] - Camera.limits[1];
		if(maxX <= viewWidth) {
			newX = minX + maxX / 2 - viewWidth / 2;
		}else if(newX < minX) {
			newX = minX;
		}else if(newX + viewWidth > minX + maxX) {
			newX = minX + maxX - viewWidth;
		}
		if(maxY <= viewHeight) {
			newY = minY + maxY / 2 - viewHeight / 2;
		}else if(newY < minY) {
			newY = minY;
		}else if(newY + viewHeight > minY + maxY) {
			newY = minY + maxY - viewHeight;
		}
		// Instant moves jump straight to the clamped position; otherwise each axis steps by
		// panSpeed and never overshoots.
		if(instant) 
		{
			curX = newX;
			curY = newY;
		}else{
			if(curX > newX) {
				if((curX -= Camera.panSpeed) < newX) {
					curX = newX;
				}
			}else if(curX < newX && (curX += Camera.panSpeed) > newX) {
				curX = newX;
			}
			if(curY > newY) {
				if((curY -= Camera.panSpeed) < newY) {
					curY = newY;
				}
			}else if(curY < newY && (curY += Camera.panSpeed) > newY) {
				curY = newY;
			}
		}
		setPosition2((short)curX, (short)curY);
	}
	
	public static void setPosition2(short x, short y) 
	{
		Camera.camX = x;
		Camera.camY = y;
		cameraRect[0] = camX;
		cameraRect[1] = camY;
		cameraRect[2] = (short)(camX + viewWidth);
		cameraRect[3] = (short)(camY + viewHeight);
	}
	public static int getX() {
		return camX;
	}
	public static int getY() {
		return camY;
	}
	public static short[] getRect() {
		return cameraRect;
	}
	
	public static boolean setFocus(Actor unit, boolean refocus) 
	{
		focus = unit;
		if(refocus) {
			update(true);
			return true;
		}
		return false;
	}
	public static Actor getFocus() {
		return focus;
	}
	
	public static short[] getLimits() {
		return limits;
	}
}
