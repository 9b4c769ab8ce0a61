package co.bralenix.powzysdk_android;

import java.util.Date;

/**
 * Mutable state for one unit run, shared through the static BralenixSDK.unitData.
 */
public class BralenixUnitData 
{
	protected int unitOrientation;
	protected int gameOrientation;

	protected String itemID;
	
	public boolean haveUnit = false;
	
	protected BralenixUnit unit;

	protected float sp = 1;
	protected float screenIndex = 1;

	protected int[] unitFlow;
	protected boolean[] complitionFlow;
	/**
	 * Index into unitFlow; complitionFlow is meant to line up with it.
	 */
	protected int currentFlow = 0;
	
	protected Date dateStart;
	protected Date dateEnd;
	
	protected BralenixUnitData()
	{

	}
}
