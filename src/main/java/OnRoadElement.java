/**
 * Track item whose init sets one kind flag from typ 0 to 7 (other values set none) and picks
 * sprite sizes from anim and typ. active tells whether the item is live; itemActivate and Respawn
 * turn it back on and mark positionChanged. setPosition puts attacks 20 track-scale units ahead
 * along the given direction and traps and gums the same distance behind. updatePosition moves the
 * item by vDirection on each call, shaping that velocity by respawntime bands.
 */
public class OnRoadElement extends SimpleObject
{
	public boolean active;
	public boolean isgum = false;
	public boolean respawnable;
	public boolean boost = false;
	public boolean atack = false;
	public boolean trap = false;
	public boolean fatality = false;
	public boolean invincibility = false;
	public boolean autopilot = false;
	public boolean random = false;
	
	
	public boolean positionChanged = false;
	public int respawntime;
	public int[] nearestPoint = new int[2];
	public int updateframe;
	public Vector3D attackDist;
	public boolean vectSet;
	public Vector3D attackPos;
	public int owner;
	public boolean shown;
	
	public int animRepeat;
	
	public void init(String image, Vector3D pos, Vector3D dir, boolean act, boolean res, int typ, int anim)
	{
		if (anim == 8)
			super.init(image, pos, dir, 30.0f, 300.0f, true, true);
		else if (anim == 4)
			super.init(image, pos, dir, 18.0f, 120.0f, true, true);
		else if (anim == 3 && (typ == 7 || typ == 0))
			super.init(image, pos, dir, 20.0f, 80.0f, true, true);
		else if (typ == 7)
			super.init(image, pos, dir, 80.0f, 80.0f, true, true);
		else
		super.init(image, pos, dir, 40.0f, 40.0f, true, true);
		active = act;
		respawnable = res;
		lastAnimFrame = anim;
		
		if (typ == 0) isgum  = true;
		else if (typ == 1) boost  = true;
		else if (typ == 2) trap  = true;
		else if (typ == 3) atack  = true;
		else if (typ == 4) fatality  = true;
		else if (typ == 5) invincibility  = true;
		else if (typ == 6) autopilot  = true;
		else if (typ == 7) random = true;
	}

	public void setNearestPoint(int[] point)
	{ nearestPoint = point; }
	
	public boolean getActive()
	{ return active; }
	
	public void itemDeActivate()
	{ active = false; }
	
	public void itemActivate()
	{ active = true; positionChanged = true;}

	public void triggerWall(){active = false;}

	public void triggerKart(){{respawntime = 3;}}
	
	public void setRespawnTime(int restime)
	{ respawntime = restime; }
	
	public void setShown()
	{shown = true;}
	
	public void setPosition(Vector3D posi, Vector3D dire)
	{ 
		vDirection = dire;
		if (atack)
		{
			// vDirection and dire are the same object, so the attack keeps the scaled vector as
			// its velocity.
			dire.scalarMul(20*Track.mScale);
			vPosition = Vector3D.add(posi,dire);
		}
		else if (trap || isgum)
		{
			vDirection = dire;
			// Negative scale flips the shared vector, so adding it places the item behind posi.
			vDirection.scalarMul(-20*Track.mScale);
			vPosition = Vector3D.add(posi,dire);
		}
	}
	
	public void updatePosition()
	{ 
		// Above 86 the item speeds up or homes toward attackDist, 81 to 85 it slows, below 60 it
		// decays by 1% a step; exactly 86 and 60 to 80 leave vDirection unchanged.
		if (respawntime > 86){
			if (attackDist != null && vectSet)
			{
				vDirection.scalarMul(0.9f);
				// attackDist is normalized in place, so only its direction is kept between calls.
				attackDist.normalize();
				attackDist.scalarMul(25.0f*Track.mScale);
				vDirection.add(attackDist);
			}
			else
			{
				vDirection.scalarMul(1.1f);
			}
		}else if(respawntime < 86 && respawntime > 80){
			if (attackDist != null && vectSet)
			{
				vDirection.scalarMul(0.8f);
				attackDist.normalize();
				attackDist.scalarMul(15.0f*Track.mScale);
				vDirection.add(attackDist);
			}
			else
			{
				vDirection.scalarMul(0.95f);
			}
		}else if(respawntime < 60){
			vDirection.scalarMul(0.99f);
		}
		vPosition = Vector3D.add(vPosition, vDirection);
	}

	public void updateDirection(Vector3D dir)
	{
		vDirection = dir;
	}

	public void Respawn()
	{
		itemActivate();
		animFrame = 0;
	}
}
