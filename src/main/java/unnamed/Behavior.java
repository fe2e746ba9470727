package unnamed;

public class Behavior {

	/** owner reference */
  public Actor world;

  public boolean		moving;
	public boolean		active;
  public byte        	targetX;
  public byte        	targetY;
  public byte        	stepCount;
  public byte        	phase;
  public byte        	timer;
  public byte        	offsetX;
  public byte        	offsetY;
  public byte        	cellX;
  public byte        	cellY;
  public byte        	lastCellX;
  public byte        	lastCellY;
  
  /**
   * Copies position and movement, but always restarts the timer at 0 and forces active.
   */
  public Behavior(Behavior arrow) {
    this.world = arrow.world;
    this.moving = arrow.moving;
    this.targetX = arrow.targetX;
    this.targetY = arrow.targetY;
    this.stepCount = arrow.stepCount;
    this.cellX = arrow.cellX;
    this.cellY = arrow.cellY;
    this.lastCellX = arrow.lastCellX;
    this.lastCellY = arrow.lastCellY;
    this.timer = 0;
    this.active = true;
  }

  /**
   * Puts the actor onto the tile under its position, remembering the
   * cell value it covers.
   */
  public boolean placeInMap() {
		int originX;
		int originY;
		// Pixel position divided by 16 gives the cell, e.g. width 40 gives column 2; the byte cast
		// wraps above 127.
		originX = this.world.width / 16;
		originY = this.world.height / 16;

		this.cellX = (byte) originX;
		this.cellY = (byte) originY;
		this.lastCellX = this.cellX;
		this.lastCellY = this.cellY;
		this.moving = false;
		this.targetY = (byte) -1;

		byte type = this.world.scene.getCell(this.cellX, this.cellY);
			this.world.pending = type;

		// Marks the cell with type + 20 (type 3 writes 23). The covered value is kept in
		// world.pending so leaveCell can restore it.
		this.world.scene.setCell(this.cellX, this.cellY, (byte)(this.world.type + 20));
		return false;
	}

  
  public Behavior(Actor world) {
    this.world = world;
    this.stepCount = world.speed;
    this.active = true;
  }


  public void onArrive() {
	  
  }
  
  public boolean isBlocked(int direction) {
	return false;
  }

 

  public void onIdle() {
  }

  public void setActive(boolean flag) {
    this.active = flag;
  }



  
  public final int tileAt(int dx,int dy)
  {
  	byte direction = (byte) -1;
  	TileMap scene = world.scene;
  	
  	// Gives the cell value only where the scene reports it blocked for world.counter, otherwise
  	// -1.
  	if(scene.isBlocked(dx, dy, (int)world.counter))
  	{
  		direction = (byte) scene.getCell(dx,dy);			
  	}
  	return direction;
  }
  
  /** Restores the cell value that was covered by this unit. */
  public final void leaveCell()
  {
  	// Clearing pending means a second call without placeInMap writes 0 into the cell.
  	world.scene.setCell(this.cellX, this.cellY, world.pending);
  	world.pending = 0;
  }



  

  public void resetTimer() {
    this.timer = (byte) 0;
  }

  public boolean isActive() {
    return this.active;
  }

}
