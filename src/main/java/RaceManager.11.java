import java.util.Random;

public class RaceManager{
	public static boolean vibrateCamera;
	public static float cameraFrameCounter;
	public static boolean gForceCamera;
	public static float gForceCameraFrameCounter;
	private Vector3D gForceCameraPosition(Vector3D vector){
		Vector3D gvector = new Vector3D();
		gvector.set(vector);
		gvector.scalarMul(gForceCameraFrameCounter*0.1f);
		float length = gvector.quaterLength(); 
		if(length > 250.0f){
			gvector.scalarMul(250.0f/length);
		}
		return gvector;
	}
	public static Vector3D vibrateCameraPosition(float power){
		power = power*(gForceCameraFrameCounter+1.0f)*0.05f; 
		if(power > 5){
			power = 5;
		}
		Random r = new Random();
		Vector3D vibrate = new Vector3D();
		vibrate.set(r.nextFloat()*power, r.nextFloat()*power, r.nextFloat()*power);
		return vibrate;
	}
	public static void vibrateCameraUpdate(float frame){
		if(vibrateCamera){
			cameraFrameCounter-=frame*1.5f;

			if(cameraFrameCounter < 0){
				cameraFrameCounter = 0;
				vibrateCamera = false;
			}
		}		
		if(gForceCamera){
			gForceCameraFrameCounter-=frame;

			if(gForceCameraFrameCounter < 0){
				gForceCameraFrameCounter = 0;
				gForceCamera = false;
			}
		}
	}

}
