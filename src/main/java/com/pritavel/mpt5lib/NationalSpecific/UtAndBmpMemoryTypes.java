/*
 * Enumerates the memory IDs that FP5Device.WriteUtAndBitmapMemory takes to choose which user-task
 * and bitmap area to write.
 */
package com.pritavel.mpt5lib.NationalSpecific;

public class UtAndBmpMemoryTypes {

	
	
	public enum BmpUtMemoryIDs{UT_AND_BMP_1,
									 //* Universal user area

									UT_AND_BMP_2,
									//* Universal user area

									UT_AND_BMP_COMMERCIAL_AREA_SERVICE,
									USER_EXTERNAL_PRINTOUT,
									UT_AND_BMP_COMMERCIAL_AREA_API
		 }; 
}
