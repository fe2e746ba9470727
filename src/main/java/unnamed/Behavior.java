package unnamed;

public class Behavior {

	/** owner reference */
  public Actor actor;

  public boolean		moving;
	public boolean		active;
  public byte        	stepFrames;
  public byte        	pendingFacing;
  public byte        	heading;
  public byte        	touchFacing;
  public byte        	stepsLeft;
  public byte        	stepX;
  public byte        	stepY;
  public byte        	cellX;
  public byte        	cellY;
  public byte        	lastCellX;
  public byte        	lastCellY;
  
  /**
   * Copies position and movement, but always restarts stepsLeft at 0 and forces active.
   */
  public Behavior(Behavior source) {
    this.actor = source.actor;
    this.moving = source.moving;
    this.stepFrames = source.stepFrames;
    this.pendingFacing = source.pendingFacing;
    this.heading = source.heading;
    this.cellX = source.cellX;
    this.cellY = source.cellY;
    this.lastCellX = source.lastCellX;
    this.lastCellY = source.lastCellY;
    this.stepsLeft = 0;
    this.active = true;
  }

  /**
   * Puts the actor onto the tile under its position, remembering the
   * cell value it covers.
   */
  public boolean placeInMap() {
		int originX;
		int originY;
		// Pixel position divided by 16 gives the cell, e.g. posX 40 gives column 2; the byte cast
		// wraps above 127.
		originX = this.actor.posX / 16;
		originY = this.actor.posY / 16;

		this.cellX = (byte) originX;
		this.cellY = (byte) originY;
		this.lastCellX = this.cellX;
		this.lastCellY = this.cellY;
		this.moving = false;
		this.pendingFacing = (byte) -1;

		byte type = this.actor.tileMap.getCell(this.cellX, this.cellY);
			this.actor.coveredCell = type;

		// Marks the cell with type + 20 (type 3 writes 23). The covered value is kept in
		// actor.coveredCell so leaveCell can restore it.
		this.actor.tileMap.setCell(this.cellX, this.cellY, (byte)(this.actor.type + 20));
		return false;
	}

  
  public Behavior(Actor actor) {
    this.actor = actor;
    this.heading = actor.facing;
    this.active = true;
  }


  public void onArrive() {
	  
  }
  
  public boolean onBlocked(int direction) {
	return false;
  }

 

  public void onIdle() {
  }

  public void setActive(boolean flag) {
    this.active = flag;
  }



  
  public final int tileAt(int x,int y)
  {
  	byte cell = (byte) -1;
  	TileMap scene = actor.tileMap;
  	
  	// Gives the cell value only where the scene reports it blocked for actor.layer, otherwise
  	// -1.
  	if(scene.isBlocked(x, y, (int)actor.layer))
  	{
  		cell = scene.getCell(x,y);			
  	}
  	return cell;
  }
  
  /** Restores the cell value that was covered by this unit. */
  public final void leaveCell()
  {
  	// Clearing coveredCell means a second call without placeInMap writes 0 into the cell.
  	actor.tileMap.setCell(this.cellX, this.cellY, actor.coveredCell);
  	actor.coveredCell = 0;
  }



  

  public void resetSteps() {
    this.stepsLeft = (byte) 0;
  }

  public boolean isActive() {
    return this.active;
  }

}
