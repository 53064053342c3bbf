package com.pritavel.mpt5lib.NationalSpecific;

public class PrintSetTypes {

									protected	boolean b_IsPrintSetWithoutParameter(PrintSetIDs_t t_PrintSet)
		{
			
			return( t_PrintSet == PrintSetIDs_t.TAXIMETER_KONTROL_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.CUSTOM_CONTROL_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.WORKSHIFT_STATUS_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.USER_INVENTORY_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.INVENTORY_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.TAXI_TOTALIZERS_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.TAXIMETER_OPTION_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.PRINTER_OPTION_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.IDENTIFICATION_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.LAST_RECEIPT_PRINTSET );
										
							
		}
		

		protected	boolean b_IsPrintSetWithTimeDateParameter(PrintSetIDs_t t_PrintSet)
		{	return false;	}
		
		protected	boolean b_IsPrintSetWithPeriodParameter(PrintSetIDs_t t_PrintSet)
		{	return false;	}

		protected	boolean b_IsPrintSetWithIDParameter(PrintSetIDs_t t_PrintSet)
		{
			return (t_PrintSet == PrintSetIDs_t.RECEIPT_PRINTSET || 
					t_PrintSet == PrintSetIDs_t.WORKSHIFT_PRINTSET );
		}
		
		
		public enum PrintSetIDs_t {	LAST_RECEIPT_PRINTSET,			/*!< Last fiscal receipt print set.  */
									RECEIPT_PRINTSET,				/*!< Fiscal receipt print set.  */
									WORKSHIFT_PRINTSET,				/*!< Work shift print set.  */ 
									WORKSHIFT_STATUS_PRINTSET,		/*!< Work shift status print set.  */ 
									USER_INVENTORY_PRINTSET,        /*!< Inventory of the UserTasks and BMP user functions.  */ 
									INVENTORY_PRINTSET,				/*!< Whole taximeter inventory.  */ 
									TAXI_TOTALIZERS_PRINTSET,		/*!< Printout of the Taxi totalizers.  */ 
									TAXIMETER_KONTROL_PRINTSET,		/*!< Taximeter control periodic printout.  */ 
									CUSTOM_CONTROL_PRINTSET,		/*!< Custom control periodic printout.  */
									TAXIMETER_OPTION_PRINTSET,		/*!< Taximeter parameters printout.  */
									PRINTER_OPTION_PRINTSET,		/*!< Printer parameters printout.  */ 
									IDENTIFICATION_PRINTSET			/*!< Identification printout.  */ 
		}; 
		
}
