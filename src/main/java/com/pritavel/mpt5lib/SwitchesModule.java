/*
 * Reads a fixed set of boolean device parameters into one Switches object. GetSwitches first
 * checks that the MPT5 instance exists and has no communication problem, then walks the
 * SwitchesIDs array. For each index, SetSwitchBoolean asks the device for that parameter's value
 * and stores it through Switches.SetValue, which maps the same index to a field. The whole read
 * fails with OTHER_ERROR as soon as one parameter cannot be read or stored, so a caller gets
 * either every switch or none.
 */
package com.pritavel.mpt5lib;

public class SwitchesModule {

    /**
     * Holds one flag per entry of SwitchesIDs. The only link between a parameter ID and its field
     * is the shared index, so the array order and the cases in SetValue must stay in step.
     */
    public class Switches{
        public boolean AbsoluteDiscountListEnable;
        public boolean RelativeDiscountListEnable;
        public boolean SupplementListEnable;
        public boolean FixedPriceListEnable;
        public boolean OwnAbsoluteDiscountEnable;
        public boolean OwnRelativeDiscountEnable;
        public boolean OwnSupplementEnable;
        public boolean OwnFixedPriceEnable;
        public boolean PrivateEnable;
        public boolean StornoEnable;
        public boolean AutomaticLampFuncEnable;
        public boolean MultidriverEnable;
        public boolean GpsEnable;
        public boolean ApiReceiptPrintAreaClearOnJourneyEnable;
        public boolean TextLocalizationEnable;
        public boolean SmartTariffListEnable;
        public boolean SmartTariffGroupListEnable;

        /**
         * Seventeen parameter IDs, read in this order. Index 0 is stored into
         * AbsoluteDiscountListEnable by case 0 of SetValue, and index 16 into
         * SmartTariffGroupListEnable. Adding a switch needs both an entry here and a matching case
         * there.
         */
        Parameters.Individual_t[] SwitchesIDs = {
                Parameters.Individual_t.ABS_DISCOUNT_LIST_ENABLE,
                Parameters.Individual_t.REL_DISCOUNT_LIST_ENABLE,
                Parameters.Individual_t.SURCHARGE_LIST_ENABLE,
                Parameters.Individual_t.CONTRACT_LIST_ENABLE,
                Parameters.Individual_t.OWN_ABS_DISCOUNT_ENABLE,
                Parameters.Individual_t.OWN_REL_DISCOUNT_ENABLE,
                Parameters.Individual_t.OWN_SURCHARGE_ENABLE,
                Parameters.Individual_t.OWN_CONTRACT_PRICE_ENABLE,
                Parameters.Individual_t.PRIVATE_ENABLE,
                Parameters.Individual_t.STORNO_ENABLE,
                Parameters.Individual_t.LAMP_ENABLE_STATUS,
                Parameters.Individual_t.MULTI_DRIVER_SYSTEM_ENABLE,
                Parameters.Individual_t.GPS_ENABLE,
                Parameters.Individual_t.FB_DYN_PART_CLEAR_ON_START_RIDE_ENABLE,
                Parameters.Individual_t.START_END_RIDE_TEXTS_ENABLE,
                Parameters.Individual_t.VIRTUAL_TARIFF_LIST_ENABLE,
                Parameters.Individual_t.TARIFF_GROUPS_SYSTEM_ENABLE
               };

        /**
         * Returns true when the index names a known switch. An index outside 0 to 16 leaves every
         * field untouched and returns false, which GetSwitches turns into OTHER_ERROR.
         */
        boolean SetValue(int indexOfSwitchesIDs, boolean value)
        {
            switch(indexOfSwitchesIDs) {
                case 0 /*ABS_DISCOUNT_LIST_ENABLE*/:
                    AbsoluteDiscountListEnable = value;
                    break;

                case 1 /*REL_DISCOUNT_LIST_ENABLE*/:
                    RelativeDiscountListEnable = value;
                    break;

                case 2 /*SURCHARGE_LIST_ENABLE*/:
                    SupplementListEnable = value;
                    break;

                case 3 /*CONTRACT_LIST_ENABLE*/:
                    FixedPriceListEnable = value;
                    break;

                case 4 /*OWN_ABS_DISCOUNT_ENABLE*/:
                    OwnAbsoluteDiscountEnable = value;
                    break;

                case 5 /*OWN_REL_DISCOUNT_ENABLE*/:
                    OwnRelativeDiscountEnable = value;
                    break;

                case 6 /*OWN_SURCHARGE_ENABLE*/:
                    OwnSupplementEnable = value;
                    break;

                case 7 /*OWN_CONTRACT_PRICE_ENABLE*/:
                    OwnFixedPriceEnable = value;
                    break;

                case 8 /*PRIVATE_ENABLE*/:
                    PrivateEnable = value;
                    break;

                case 9 /*STORNO_ENABLE*/:
                    StornoEnable = value;
                    break;

                case 10 /*LAMP_ENABLE_STATUS*/:
                    AutomaticLampFuncEnable = value;
                    break;

                case 11 /*MULTI_DRIVER_SYSTEM_ENABLE*/:
                    MultidriverEnable = value;
                    break;

                case 12 /*GPS_ENABLE*/:
                    GpsEnable = value;
                    break;

                case 13 /*FB_DYN_PART_CLEAR_ON_START_RIDE_ENABLE*/:
                    ApiReceiptPrintAreaClearOnJourneyEnable = value;
                    break;

                case 14 /*START_END_RIDE_TEXTS_ENABLE*/:
                    TextLocalizationEnable = value;
                    break;

                case 15 /*VIRTUAL_TARIFF_LIST_ENABLE*/:
                    SmartTariffListEnable = value;
                    break;

                case 16 /*TARIFF_GROUPS_SYSTEM_ENABLE*/:
                    SmartTariffGroupListEnable = value;
                    break;

                default:
                    return false;
            }
            return true;
        }
    };

    public enum ErrorIDs_t
    {
        OK,
        OTHER_ERROR,
        TAX_IN_OFF
    }

    public class Result
    {
        public Switches switches;
        public ErrorIDs_t ErrorID;
    }

    /**
     * Returns a new Result each call; the switches field is set only after all entries have been
     * read, so on any failure it stays null.
     */
    Result GetSwitches()
    {
        Result result = new Result();

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if(mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        if(mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return result;
        }

        // A local object is filled so that a failed read never hands out a partly set result.
        Switches pomSwitches = new Switches();

        for(int i = 0; i < pomSwitches.SwitchesIDs.length; i++){
            if(SetSwitchBoolean(pomSwitches, i) == false)
            {
                result.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return result;
            }
        }

        result.switches = pomSwitches;
        result.ErrorID = ErrorIDs_t.OK;
        return result;
    }

    /**
     * Each call creates its own ZakladKomunikace and sends a parameter value request for the ID at
     * index, retrying once when the first response is null. A second null makes the switch
     * unreadable and returns false.
     */
    boolean SetSwitchBoolean(Switches switches, int index)
    {
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte as8_Response[] = komModul.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(switches.SwitchesIDs[index]);

        if(as8_Response == null)
        {
            as8_Response = komModul.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(switches.SwitchesIDs[index]);
        }

        if(as8_Response == null)
        {
            return false;
        }

        // The value is read by Utils.Ziskej32bMSB_LSB starting three bytes past the packet's data
        // position. Any nonzero value counts as enabled, so 1 or 256 both give true and only 0
        // gives false.
        int valueInt = Utils.Ziskej32bMSB_LSB(as8_Response, komModul.GetPozDataPrinterPacket() + 3);
        boolean value = (valueInt != 0);

        return switches.SetValue(index, value);
    }
};
