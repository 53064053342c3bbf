/*
 * Reads one work shift and its journeys from the taximeter and turns the raw device records into
 * the public Workshift structure, with per-journey VAT, tariff and payment data plus cash, card
 * and invoice summaries. GetWorkshift drives the whole path. It reads the ring-buffer info of the
 * work-shift list, maps official IDs to buffer indexes, and fetches and CRC-checks the record. It
 * then loads the matching journey records, the taximeter identification, the company block and the
 * seal date. The parsed journeys feed both the per-type payment summaries and the JourneyItem
 * array. Failures come back as an ErrorIDs_t in Result, and temporary parse items are released on
 * each exit once the work-shift record has been parsed.
 */
package com.pritavel.mpt5lib;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/*
Třída transformuje surová data ze zařízení do obecně použitelné struktury Workshift
 */

public class Workshifts {

    /**
     * GetWorkshift and GetJourneys store one of these in Result.ErrorID. OK is set only after the
     * Workshift has been fully built, and OTHER_ERROR only when no MPT5 instance exists.
     */
    public enum ErrorIDs_t {
        OK,
        WORKSHIFT_OUT_OF_RANGE,             //V požadavku je vyslána mimo platný rozsah (od-do)
        WORKSHIFTS_ERROR,                   // Nemohu načíst seznam služeb workshifts v taxi
        WORKSHIFT_DATA_CORRUPTED,           // očekávanou službu jsem našel, ale obsahuje chybná data
        WORKSHIFTS_LIST_IS_EMPTY,           // list služeb je prázdný
        RIDES_ERROR,                        //Chyba při Načítání jízd kvůli poškozeným datům nebo komunikace s TAXI
        TAXIPARAMETERS_ERROR,               // Nemohu načíst Taximeter parametery běžící služby
        CONFIG_PARAMETERS_ERROR,            // Nelze sestavit sumáře plateb
        API_PARAMETERS_NOT_YET_READY,       // API nemá infomace o sazebních listech
        /**
         * Also reported when the list-info request or the raw work-shift record read returns null.
         */
        TIMEOUT,                            // Nevyšel request na TAXI
        OTHER_ERROR,
        TAX_IN_OFF                          // komunikace je vypnuta
    }

    /**
     * JourneyItem.set maps the device types CASH and CARD both to Receipt, and INVOICE to Invoice.
     */
    public enum PaymentType{
        Receipt,                            // typ platby účtenkou
        Invoice                             // typ platby fakturou
    }

    /**
     * Returned by GetWorkshift on every path. WorkshiftResult is set only on success; on failure
     * only ErrorID, and MinID/MaxID when flagged valid, carry information.
     */
    public class Result {
        public ErrorIDs_t ErrorID;
        public boolean MinIDMaxIDisValid = false;   // true v pripade, ze hodnoty MinID a MaxID mají správnou hodnotu
        /**
         * Official work-shift IDs of the oldest and newest records in the taximeter ring buffer,
         * read from the records at FirstListItemID and LastListItemID. A requested ID must lie
         * between them, both ends included.
         */
        public int MinID, MaxID;
        public Workshift WorkshiftResult;
    }

    /**
     * Public output for one shift. Set fills identity, distance and end-totalizer data from a
     * WorkShiftListItem, and GetWorkshift then attaches journeys, company data, seal info,
     * revenues and payment summaries.
     */
    public class Workshift {
        public int WorkshiftNumber;
        public String CarRegistrationNumber;
        public int DriverNumber;
        public int TaximeterSerialNumber;   //  sériové číslo měřiče
        public GeneralTypes.T_TimeDate BeginWorkshift;
        public GeneralTypes.T_TimeDate EndWorkshift;
        public double TotalDistance_km;     // celková ujetá vzdálenost vozu během služby
        public double DistanceForHire_km;   // vzdálenost ujetá s vypnutým taxametrem
        public double DistanceInHired_km;   // vzdálenost ujetá s jízdou
        public double DistanceInStopped_km; // vzdálenost ujetá s jízdou ale zastaveným měřičem
        public TaxiCompanyIdentification CompanyIdentification; // identifikace provozovatele vozu
        public MechanicalSealDestroyInformation SealDestroyInfo;
        public JourneyItem[] JourneyItems; //Informace o všech jízdách uskutečněných během Workshiftu
        /**
         * Taken from the difference of the end and begin totalizer journey counters. JourneyItems
         * instead holds one entry per ID from BeginJourneyID to EndJourneyID, so the two come from
         * different record fields.
         */
        public int JourneysCount;
        public EndTotalizers endTotalizers; //hodnoty totalizérů po ukončení služby
        /**
         * Sum of TotalPayment_hl over the cash, card and invoice summaries minus their
         * supplements, converted to SEK. Cancelled journeys are not part of it.
         */
        public double FareRevenue_SEK;             // tržby za jízdné, vztaženo ke konkrétní službě workshift
        public double SupplementRevenue_SEK;  // tržby za extras, vztaženo ke konkrétní službě workshift
        /**
         * Three entries in the order cash, card, invoice, as returned by ConvertToAPIPayments.
         */
        public Payment [] SummariesPayments;

        public Workshift()
        {
            // Set calls endTotalizers.Set without creating the object, so it has to exist from
            // construction.
            endTotalizers = new EndTotalizers();
        }

        /**
         * Absolute counter values of the taximeter at shift end, unlike the Workshift distance
         * fields, which are begin-to-end differences.
         */
        public class EndTotalizers {
            public int CountOfJourneys;         // počet jízd celkem
            public double DistanceForRent_km;
            public double FareRevenue_SEK;      // tržby za jízdné
            public double SupplementRevenue_SEK;// tržby za extras
            public double DistanceInHired_km;   // vzdálenost ujetá s jízdou
            public double TotalDistance_km;     // celková ujetá vzdálenost

            public EndTotalizers() {

            }

            /**
             * Copies the counters. Distances arrive in 10 m units and are divided by 100 to get
             * km, e.g. 123456 gives 1234.56 km. The money values are copied unchanged.
             */
            void Set(GeneralTypes.Totalizers workshiftEndTotalizers){
                DistanceForRent_km = workshiftEndTotalizers.DistanceForRent_km;
                CountOfJourneys = workshiftEndTotalizers.CountOfJourneys;
                FareRevenue_SEK = workshiftEndTotalizers.FareRevenue_Kr; 
                SupplementRevenue_SEK = workshiftEndTotalizers.SupplementRevenue_Kr;
                DistanceInHired_km = workshiftEndTotalizers.DistanceInHired_x10m / 100.0;
                TotalDistance_km = workshiftEndTotalizers.TotalDistance_x10m / 100.0;
            }
        }

        // kopírování dat z workshift do outputu
        void Set(WorkShiftListItem workshift, Identification.IdentificationMPT5 mptIdentif)
        {
            // Copies identity fields and derives each distance as end minus begin totalizer in 10
            // m units, then divides by 100. Integer.parseInt throws NumberFormatException when the
            // driver text is not a plain integer, and nothing here catches it.
            WorkshiftNumber = workshift.WorkShiftID;
            CarRegistrationNumber = workshift.CarRegistrationNumber;
            DriverNumber = Integer.parseInt(workshift.DriverNumber);
            TaximeterSerialNumber = mptIdentif.SerialNumber;
            BeginWorkshift = workshift.BeginWorkShift;
            EndWorkshift = workshift.EndWorkShift;
            //celková vzdálenost během služby
            int TotalDistance_x10m = workshift.EndWorkshiftTotalizers.TotalDistance_x10m - workshift.BeginWorkshiftTotalizers.TotalDistance_x10m;
            // Example: begin 12000 and end 15550 give 3550 units, which is 35.5 km.
            TotalDistance_km = TotalDistance_x10m / 100.0;
            // Vzdálenost ujetá s jízdou
            int DistanceInHired_x10m = workshift.EndWorkshiftTotalizers.DistanceInHired_x10m - workshift.BeginWorkshiftTotalizers.DistanceInHired_x10m;
            DistanceInHired_km = DistanceInHired_x10m / 100.0;
            // vzdálenost ujetá s jízdou ale zastaveným taxametrem
            int DistanceInStopped_x10m = workshift.EndWorkshiftTotalizers.DistanceInStopped_x10m - workshift.BeginWorkshiftTotalizers.DistanceInStopped_x10m;
            // The remainder after subtracting hired and stopped distance from the total becomes
            // DistanceForHire_km. Example: total 3550, hired 2000 and stopped 150 give 1400 units,
            // which is 14.0 km.
            DistanceInStopped_km = DistanceInStopped_x10m / 100.0;
            // zbylá vzdálenost je celková vzdálenost minus obě vzdálenosti výše
            DistanceForHire_km = (TotalDistance_x10m - DistanceInHired_x10m - DistanceInStopped_x10m) / 100.0;

            // Only the end totalizers are kept as absolute values. The begin totalizers serve just
            // for the differences above.
            endTotalizers.Set(workshift.EndWorkshiftTotalizers);
            JourneysCount = workshift.JourneysCount;
        }
    }

    /**
     * Public view of one journey, built by set from a parsed JourneyListItem. Amounts are
     * converted from hundredths to SEK.
     */
    public class JourneyItem {
        public GeneralTypes.T_TimeDate BeginJourney;
        public GeneralTypes.T_TimeDate EndJourney;
        public int JourneyNumber;
        public int CustomerNumber;
        public double Distance_km;
        public double Fare_SEK;
        public double Extras_SEK;
        /**
         * Filled by GetMoms with one entry under a single VAT rate. It holds two entries, fare
         * first and supplement second, when the supplement is positive and has its own rate.
         */
        public MomsinformationItem[] Momsinformation;
        public TariffInformationItem[] TariffInformation;
        public PaymentType paymentType;
        public GeneralTypes.T_TimeDate PaymentDate;
        /**
         * True when the storno byte of the device record was zero. Cancelled journeys still appear
         * in JourneyItems but are left out of the payment summaries.
         */
        public boolean IsStorno;

        public class MomsinformationItem
        {
            /**
             * Inputs are in hundredths. Promile 250 gives the caption "moms 25.0%", and price_hl
             * 12500 gives 125.0 SEK.
             */
            public MomsinformationItem(int promile, int price_hl, int result_hl)
            {
                Caption = "moms " + (promile / 10.0) + "%";
                Promile = promile;
                Price_SEK =  price_hl / 100.0;
                MOMS_Result_SEK = result_hl / 100.0;
            }
            public String Caption;
            public int Promile;
            public double Price_SEK;
            public double MOMS_Result_SEK;
        }

        /**
         * Tariff data per journey, returned by the tariff list module from the journey's raw
         * TariffHistory bytes.
         */
        public class TariffInformationItem
        {
            public byte TariffID;
            public double PricePerDistance_SEK;
            public double PricePerTime_SEK;
            public double InitialCharge_SEK;
        }

        /**
         * As an inner class, TariffInformationItem needs an enclosing JourneyItem. This factory
         * lets code outside JourneyItem create one tied to this journey.
         */
        TariffInformationItem CreateTariffHistoryInstance()
        {
            return new TariffInformationItem();
        }

        /**
         * Splits the journey price by VAT rate and computes the VAT of each part with
         * U32_VAT_GetVATfromPrice_hl. This mirrors the split used for the payment summaries, so
         * per-journey and summary VAT agree.
         */
        MomsinformationItem[] GetMoms(JourneyListItem item)
        {
            MomsinformationItem[] ret;
            // The split happens only when a supplement exists and its rate differs. With equal
            // rates or no supplement, the whole TotalPrice_hl is taxed at the fare rate.
            if (item.SupplementValue_hl > 0 && item.FareTariffVATPromile != item.SupplementTariffVATPromile)
            {
                ret = new MomsinformationItem[2];
                // The fare part is the total minus the supplement. Example: 12500 - 2000 = 10500
                // at 250 promile gives 2100 hl VAT.
                int price_hl = item.TotalPrice_hl - item.SupplementValue_hl;
                int key_promile = item.FareTariffVATPromile;
                int moms_hl = U32_VAT_GetVATfromPrice_hl(price_hl, key_promile);
                ret[0] = new MomsinformationItem(key_promile, price_hl, moms_hl);
                price_hl = item.SupplementValue_hl;
                key_promile = item.SupplementTariffVATPromile;
                moms_hl = U32_VAT_GetVATfromPrice_hl(price_hl, key_promile);
                // Example: a 2000 hl supplement at 120 promile gives 214 hl VAT.
                ret[1] = new MomsinformationItem(key_promile, price_hl, moms_hl);
            }
            else
            {
                ret = new MomsinformationItem[1];
                int price_hl = item.TotalPrice_hl;
                int key_promile = item.FareTariffVATPromile;
                int moms_hl = U32_VAT_GetVATfromPrice_hl(price_hl, key_promile);
                ret[0] = new MomsinformationItem(key_promile, price_hl, moms_hl);
            }
            return ret;
        }


        /**
         * Fills the journey from the raw item. The tariff module receives this instance so it can
         * build inner TariffInformationItem objects, which means mpt5 must be valid and its tariff
         * list loaded before the call.
         */
        public void set(JourneyListItem src, MPT5 mpt5)
        {
            JourneyNumber = src.JourneyID;
            IsStorno = src.StornoFlag;
            BeginJourney = src.BeginJourney;
            EndJourney = src.EndJourney;
            Distance_km = src.Distance_km;
            // MOMS informace o jízdě
            Momsinformation = GetMoms(src);
            TariffInformation = mpt5.T_TariffListModule.GetWorkshiftTariffHistoryInformation(src.TariffHistory, this);
            // The payment date is taken to be the journey end time.
            PaymentDate = src.EndJourney;
            switch(src.PaymentType)
            {
                case CASH:
                case CARD:
                    paymentType = PaymentType.Receipt;
                    break;
                case INVOICE:
                    paymentType = PaymentType.Invoice;
                    break;
                    default:
                        break;
            }
            CustomerNumber = src.CustomerNumber;
            // The fare excludes the supplement. Example: total 12500 and supplement 2000 give
            // Fare_SEK 105.0 and Extras_SEK 20.0.
            Fare_SEK = (src.TotalPrice_hl - src.SupplementValue_hl) / 100.0;
            Extras_SEK = src.SupplementValue_hl / 100.0;
        }
    }

    /**
     * Adds the totals and supplements of all summaries in hundredths before converting once.
     * Example: totals 30000, 5000 and 0 with supplements 2000, 0 and 0 give fare 330.0 and
     * supplement 20.0 SEK.
     */
    private void SetFareAndSupplementRevenue(Workshift wsOutput, Payment [] SummariesPayments)
    {
        int sumTotal_hl = 0, supplement_total_hl = 0;
        for(int i = 0; i < SummariesPayments.length; i++)
        {
            Payment p = SummariesPayments[i];
            sumTotal_hl += p.TotalPayment_hl;
            supplement_total_hl += p.TotalSupplementValue_hl;
        }
        wsOutput.FareRevenue_SEK = (sumTotal_hl - supplement_total_hl) / 100.0;
        wsOutput.SupplementRevenue_SEK = supplement_total_hl / 100.0;
    }

    /**
     * LastDestroyDate is null and the flag is false when the taximeter reports no seal date.
     */
    public class MechanicalSealDestroyInformation {
        public GeneralTypes.T_TimeDate LastDestroyDate;             //  datum, kdy došlo k poslednímu porušení mechanické plomby sdílené s taxametrem
        public boolean ServiceOperationIsRegistered;                // byl zaregistrován servisní zásah k porušení plomby

        MechanicalSealDestroyInformation(GeneralTypes.T_TimeDate LastDestroyDate, boolean ServiceOperationIsRegistered)
        {
            this.LastDestroyDate = LastDestroyDate;
            this.ServiceOperationIsRegistered = ServiceOperationIsRegistered;
        }
    }

    /**
     * Ring-buffer description of one device list, as answered to GET_LIST_INFO_REQ.
     */
    class GeneralListInfo
    {
        /**
         * Capacity of the ring buffer, used as the modulus when turning offsets into buffer
         * indexes.
         */
        int ItemCount;
        /**
         * Zero means the list is empty, which GetWorkshift reports as WORKSHIFTS_LIST_IS_EMPTY.
         */
        int UsedItemCount;
        /**
         * Buffer index of the oldest record. Its official ID becomes MinID or OfficialMinID.
         */
        int FirstListItemID;
        /**
         * Buffer index of the newest record, giving MaxID or OfficialMaxID.
         */
        int LastListItemID;

        // Načtení informace o seznamu z packetu ze zařízení
        void Set(byte [] packet)
        {
            // Two-byte values read from offsets 13, 15, 17 and 19 of the whole reply packet, not
            // relative to the data position used in GetGeneralListInfo.
            ItemCount =       Utils.getMSBLSB(packet, 13, 2);
            UsedItemCount =   Utils.getMSBLSB(packet, 15, 2);
            FirstListItemID = Utils.getMSBLSB(packet, 17, 2);
            LastListItemID =  Utils.getMSBLSB(packet, 19, 2);
        }
    }

     /**
      * Company header taken from the CAB_COMPANY_BODY parameter reply as fixed-width,
      * zero-terminated text fields.
      */
     public class TaxiCompanyIdentification {
        public String Name;             ///jméno provozovatele vozu
        public String Address1;         //adresa provozovatele
        public String Address2;         // v poli Address přebíráme postupně jednotlivé řádky adresy
        public String Address3;
        public String ServiceOrganisationNumber; ///číslo servisní organizace

        /**
         * The fields sit back to back from StartPoz: four 40-byte fields, then a 16-byte field,
         * 176 bytes in total.
         */
        void Parse(byte [] paket, int StartPoz)
        {
            Name = GetString(paket, StartPoz + 0 , 40);
            Address1 = GetString(paket, StartPoz + 40 , 40);
            Address2 = GetString(paket, StartPoz + 80 , 40);
            Address3 = GetString(paket, StartPoz + 120 , 40);
            ServiceOrganisationNumber = GetString(paket, StartPoz + 160 , 16);
        }

        /**
         * Reads at most MaxLength bytes, decodes them as windows-1250 and passes the text through
         * the device string decoder.
         */
        String GetString(byte [] paket, int Pos, int MaxLength)
        {
            int len = MaxLength;
            for(int i = 0; i < MaxLength; i++)
            {
                // Stops at the first zero byte. A field without a zero uses its full MaxLength.
                if (paket[Pos + i] == 0)
                {
                    len = i;
                    break;
                }
            }
            // "?" stays if windows-1250 is unsupported, and it still goes through the decoder
            // below.
            String ret = "?";
            try {
                ret = new String(paket, Pos, len, "windows-1250");
            } catch (UnsupportedEncodingException e) {
            }
            // dekódování řetězce ze zařízení
            return Utils.DekodujRetezecZeZarizeni(ret);
        }
    }


    /**
     * Total VAT for one rate inside a Payment. Payment.Sum accumulates MOMS_hl; MOMS_Result_SEK
     * and Caption are filled only when Sum runs with ConvertToKr.
     */
    public class MOMSInPayment {
        public int Promile;
        /**
         * Private, yet Payment.Sum updates it directly because both classes are nested in
         * Workshifts.
         */
        private int MOMS_hl = 0;

        public double MOMS_Result_SEK = 0.0;
        public String Caption;

    }

    /**
     * Raw VAT total in hundredths for one rate, produced per payment type by
     * GetSummaryPaymentForAllJourneys.
     */
    class MOMSInPayment_hl {
         int Promile;
         int MOMS_hl;

        public MOMSInPayment_hl(int Promile, int MOMS_hl) {
            this.Promile = Promile;
            this.MOMS_hl = MOMS_hl;
        }
    }


    /**
     * Public summary for one payment type. The totals in hundredths are private; TotalPayment_SEK
     * and MOMSinSummary are valid only after Sum runs with ConvertToKr true.
     */
    public class Payment{
        public double TotalPayment_SEK;
        private int TotalPayment_hl;
        private int TotalSupplementValue_hl;

        /**
         * Keyed by VAT promile, so VAT from repeated Sum calls merges per rate.
         */
        HashMap<Integer, MOMSInPayment> MOMScalculated = new HashMap<Integer, MOMSInPayment>();
        public MOMSInPayment [] MOMSinSummary;
        public String SummaryCaption;
        public PaymentTypeIDs PaymentType;

        /**
         * Totals start at zero here and are filled only by Sum, which ConvertToAPIPayments calls
         * right after construction.
         */
        public Payment(String PaymentCaption, Payment_hl src, PaymentTypeIDs PaymentType){
            SummaryCaption = PaymentCaption;
            this.PaymentType = PaymentType;
        }

        /**
         * Adds the totals and per-rate VAT of src. Sum can run several times, and each run with
         * ConvertToKr recomputes the SEK total and rebuilds MOMSinSummary from everything added so
         * far.
         */
        void Sum(Payment_hl src, boolean ConvertToKr){
            TotalPayment_hl += src.TotalPayment_hl;
            TotalSupplementValue_hl += src.TotalSupplementValue_hl;
            MOMSInPayment_hl momsSrc;
            for(Integer keyPromile: src.MOMSinPayment.keySet()) {
                momsSrc = src.MOMSinPayment.get(keyPromile);
                // First sight of a rate creates its entry with a zero VAT total.
                if (!MOMScalculated.containsKey(keyPromile)){
                    MOMSInPayment momSinPayment = new MOMSInPayment();
                    momSinPayment.Promile = keyPromile.intValue();
                    MOMScalculated.put(keyPromile, momSinPayment);
                }
                MOMSInPayment momSinPayment = MOMScalculated.get(keyPromile);
                momSinPayment.MOMS_hl = momSinPayment.MOMS_hl + momsSrc.MOMS_hl;
            }
            if(ConvertToKr)
            {
                TotalPayment_SEK = TotalPayment_hl / 100.0;
                Set<Integer> keys = MOMScalculated.keySet();
                int i = 0;
                // One entry per rate. Order follows HashMap iteration, so it is not sorted by
                // rate.
                MOMSinSummary = new MOMSInPayment[keys.size()];
                for (Integer keyPromile: keys){
                    MOMSInPayment moms = MOMScalculated.get(keyPromile);
                    moms.MOMS_Result_SEK = moms.MOMS_hl / 100.0;
                    // Example: Promile 120 and MOMS_hl 214 give the caption "moms 12.0%" and 2.14
                    // SEK.
                    moms.Caption = "moms " + (moms.Promile / 10.0) + "%";
                    MOMSinSummary[i++] = moms;
                }
            }

        }

    }
    /**
     * Raw per-payment-type totals in hundredths, plus VAT per rate, computed over the
     * non-cancelled journeys of that type.
     */
    class Payment_hl{
        PaymentTypeIDs PaymentId;
        HashMap<Integer, MOMSInPayment_hl> MOMSinPayment;
        int TotalPayment_hl;
        int TotalSupplementValue_hl;

        public Payment_hl(PaymentTypeIDs PaymentId, HashMap<Integer, MOMSInPayment_hl> MOMSinPayment, int TotalPayment_hl, int TotalSupplementValue_hl) {
            this.PaymentId = PaymentId;
            this.MOMSinPayment = MOMSinPayment;
            this.TotalPayment_hl = TotalPayment_hl;
            this.TotalSupplementValue_hl = TotalSupplementValue_hl;
        }
    }

    /**
     * One parsed work-shift record. The defaults keep every field non-null until ParseWorkshift
     * replaces them or Release clears them.
     */
    public class WorkShiftListItem{
        public String DriverNumber = "";                            // číslo obsluhy
        public String WorkShiftName = "";                           // jméno obsluhy
        public int WorkShiftID = 0;                                 // číslo Konkrétní služby v MTP5
        /**
         * T_TimeDate and Totalizers are inner classes of GeneralTypes, so each default needs a
         * fresh GeneralTypes instance.
         */
        public GeneralTypes.T_TimeDate BeginWorkShift = new GeneralTypes().new T_TimeDate();
        public int BeginJourneyID = 0;
        public GeneralTypes.Totalizers BeginWorkshiftTotalizers = new GeneralTypes().new Totalizers();
        public GeneralTypes.T_TimeDate EndWorkShift = new GeneralTypes().new T_TimeDate();
        public int EndJourneyID = 0;
        public GeneralTypes.Totalizers EndWorkshiftTotalizers = new GeneralTypes().new Totalizers();
        public String CarRegistrationNumber = "";                   // evidenční Číslo vozu
        public int WorkShiftCRC = 0;                                // Kontrolní součet služby
        /**
         * Set by ParseWorkshift as the end minus the begin totalizer journey count. GetWorkshift
         * reads journeys only when it is above zero.
         */
        public int JourneysCount = 0;                               // počet jízd

        /**
         * Leaves the item unusable: its strings and time fields become null. Workshift.Set has
         * already copied the numeric end totalizers, and only this item's fields are cleared, so
         * time objects already handed to the result stay reachable.
         */
        void Release(){
            DriverNumber = null;
            WorkShiftName = null;
            BeginWorkShift = null;
            if (BeginWorkshiftTotalizers != null) BeginWorkshiftTotalizers.Release();
            BeginWorkshiftTotalizers = null;
            EndWorkShift = null;
            if(EndWorkshiftTotalizers != null) EndWorkshiftTotalizers.Release();
            EndWorkshiftTotalizers = null;
            CarRegistrationNumber = null;
        }
    }

    /**
     * One parsed journey record. ParseJourney fills it, and GetMoms, JourneyItem.set and the
     * payment summaries read it.
     */
    class JourneyListItem {
        public String DriverNumber = "";                // číslo obsluhy
        public String JourneyName = "";                 // jméno jízdy
        public int JourneyID;                           // číslo jízdy
        public GeneralTypes.T_TimeDate BeginJourney = new GeneralTypes().new T_TimeDate();
        public GeneralTypes.T_TimeDate EndJourney = new GeneralTypes().new T_TimeDate();
        /**
         * The 13 raw bytes from offset 70, handed unchanged to the tariff module.
         */
        public byte TariffHistory[] = new byte[13];     //  historie tarifu
        public double Distance_km;                      // ujetá vzdálenost v km
        public double StartPrice;                       // cena z nastaveného tarifu bez slev a extra dopočtů
        /**
         * Example: 12500 means 125.00.
         */
        public int TotalPrice_hl;				// celková cena této jízdy v setinách korun
        public int SupplementValue_hl;                  // extras vyčíslen v setinách korun
        public String SupplementName = "";              // jméno supplementu
        public double AbsoluteDiscountValue;            // absolutní sleva v korunách
        public String AbsoluteDiscountName = "";        // jméno absolutní slevy
        public double RelativeDiscountValuePercent;     // relativní sleva v procentech
        public double RelativeDiscountValueMoney;       // relativní sleva vyčíslena v penězích dle dané jízdy v korunách
        public String RelativeDiscountName = "";        // jméno relativní slevy
        public double FixedPriceValue;                  // Pevná cena
        public String FixedPriceName = "";              // jméno pevné ceny
        public JourneyTypeIDs JourneyType;              // Typ jízdy
        public boolean StornoFlag;                      // Značení stornované jízdy
        public String CarRegistrationNumber = "";       // evidenční Číslo vozu
        public int BookingNumber;                       // BookingNumber Číslo objednávky
        public int CustomerNumber;                      // Číslo zákazníka

        /**
         * ParseJourney turns INVOICE into CASH when CustomerNumber is -1, so such journeys land in
         * the cash summary.
         */
        public PaymentTypeIDs PaymentType;              // typ platby po konci jízdy
        /**
         * Promile, so 250 means 25 %. The same unit goes into U32_VAT_GetVATfromPrice_hl.
         */
        public int FareTariffVATPromile;                // Sazba DPH jízdy z tarifu této jízdy
        public int SupplementTariffVATPromile;          // Sazba DPH doplňku z tarifu této jízdy
        public GeneralTypes.T_GPS BeginJourneyGPS = new GeneralTypes.T_GPS();                    // GPS začátku jízdy
        public GeneralTypes.T_GPS EndJourneyGPS = new GeneralTypes.T_GPS();                      // GPS cíle cesty
        public String BeginJourneyAddress = "";                       // adresa Odkud
        public String EndJourneyAddress = "";                         // adresa kam

        public int VehicleIdInFleet = 0;                        // id vozidla ve flotile
        public GeneralTypes.TariffAccountingItem[] TariffAccounting;  // vzdálenosti a časy podle tarifů
        public int JourneyCRC = 0;

        /**
         * All 100 slots are created in advance because ParseJourney writes into each slot's fields
         * without allocating.
         */
        public JourneyListItem(){
            TariffAccounting = new GeneralTypes.TariffAccountingItem[100];
            for(int i = 0; i < 100; i++){
                TariffAccounting[i] = new GeneralTypes().new TariffAccountingItem();
            }
        }

        /**
         * Clears references and zeroes values. TariffAccounting, JourneyType and PaymentType are
         * left as they are.
         */
        public void Release(){
            DriverNumber = null;
            JourneyName = null;
            JourneyID = 0;
            BeginJourney = null;
            EndJourney = null;
            Distance_km = 0;
            StartPrice = 0;
            TotalPrice_hl = 0;
            SupplementValue_hl = 0;
            SupplementName = null;
            AbsoluteDiscountValue = 0;
            AbsoluteDiscountName = null;
            RelativeDiscountValuePercent = 0;
            RelativeDiscountValueMoney = 0;
            RelativeDiscountName = null;
            FixedPriceValue = 0;
            FixedPriceName = null;
            StornoFlag = false;
            CarRegistrationNumber = null;
            BookingNumber = 0;
            CustomerNumber = 0;
            FareTariffVATPromile = 0;
            SupplementTariffVATPromile = 0;
            BeginJourneyGPS = null;
            EndJourneyGPS = null;
            BeginJourneyAddress = null;
            EndJourneyAddress = null;
            VehicleIdInFleet = 0;
            JourneyCRC = 0;
        }
    }

    /**
     * Returns the VAT contained in a gross price: cena*sazba/(1000+sazba), in hundredths, using
     * only 32-bit intermediate products. Example: cena 12500 at sazba 250 gives 2500, which is
     * 25.00 VAT in 125.00.
     */
    int U32_VAT_GetVATfromPrice_hl(int cena,int  sazba)
    {
        long koeficient;
        int cena4;		/* U32 */
        int cena3,cena2, dph1;

        /* DPH se spocita jako cena*sazba/(1000+sazba), kde sazba je parametr v promile */

        koeficient  = 10000L * sazba + 500L;					/* 500 je kvuli zaokrouhlovani */
        // koeficient is sazba/(1000+sazba) scaled by 10000 and rounded. For 250: (2500000 + 500 +
        // 125) / 1250 = 2000.
        koeficient += sazba / 2;			/* kvuli zaokrouhlovani */
        koeficient /= (sazba + 1000);

        // The price is split into a high part above 65536 and a low part. The low part times the
        // coefficient stays below about 655 million and fits in 32 bits; for 12500, cena3 starts
        // at 0.
        cena3 = (int)(cena / 65536 * koeficient);  /* horni cast ceny */
        cena2 = cena % 65536;			/* vyuziti 32 bitoveho slova */
        cena2 *= koeficient;			/*     podtekani ignoruju */

        // Carries the overflow of the low product into the high part. 12500 * 2000 = 25000000
        // gives a carry of 381 with 30784 left.
        cena3 += (cena2/65536);			/* prenos ze cena2 */
        cena2 %= 65536;

        // Rebuilds the product and divides by 1000 piecewise. (381 % 1000) * 65536 + 30784 =
        // 25000000, so dph1 = 25000 in tenths of hundredths.
        cena4 = (cena3 % 1000) * 65536;		/* nejsem si jisty dusledkem pretekani na 32 bitech,*/
        cena4 += cena2;			/* pouzivam jako mezikrok promennou cena4 */
        dph1 = cena4 /1000;
        dph1 += (cena3 / 1000) * 65536;

        // Adds 5 and divides by 10 to round to hundredths: (25000 + 5) / 10 = 2500.
        return (dph1 + 5) / 10; 	/* zaokrouhleni na setiny korun */
    }

    /**
     * Each argument may be null. It is called on each exit of GetWorkshift once the work-shift
     * record has been parsed.
     */
    void ReleaseTempStructures(WorkShiftListItem requestedItem, ArrayList<JourneyListItem> JourneyItems, Identification.Result resultIdentifTax)
    {
        if (requestedItem != null) requestedItem.Release();
        if(JourneyItems != null){
            for(int i = 0; i < JourneyItems.size(); i++) {
                JourneyItems.get(i).Release();
            }
        }
        if (resultIdentifTax != null && resultIdentifTax.identification != null)resultIdentifTax.identification.Release();
    }

    // Načtení služby se zadaným ID včetně jejích jízd
    public Result GetWorkshift(int ID) {

        // GetWorkshift runs the steps in a fixed order and stops at the first failure with its
        // error code: device state, list info, ID range, record, journeys, identification, company
        // block, seal date, summaries, tariff readiness. Only the last step builds the Workshift.
        Result result = new Result();
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        // With no MPT5 instance nothing can be read, so the call ends with OTHER_ERROR.
        if (mpt5 == null) {
            result.ErrorID = Workshifts.ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        // komunikace je vypnuta
        if (mpt5.GetCommunicationProblemState() != null)
        {
            // Any reported communication problem stops the request before a list is queried.
            result.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return result;
        }

        GeneralListInfo wi = GetGeneralListInfo(Lists.Lists_t.WORK_SHIFT_LIST);
        if (wi == null) {
            result.ErrorID = ErrorIDs_t.TIMEOUT;
            return result;
        }
        Result resultTemp;
        // Převod min a max indexu do reálných hodnot vnitř circule bufferu v Taxi
        resultTemp = TransformInfoToWorkshiftOfficialIDs(mpt5, wi, result);
        // resultTemp is the same object as result. It is null when either boundary record cannot
        // be read or fails its CRC.
        if (resultTemp == null) {
            result.ErrorID = ErrorIDs_t.WORKSHIFTS_ERROR;
            return result;
        }
        result = resultTemp;
        // From here on MinID and MaxID go back to the caller, even when a later step fails.
        result.MinIDMaxIDisValid = true;
        if (wi.UsedItemCount == 0) {
            result.ErrorID = ErrorIDs_t.WORKSHIFTS_LIST_IS_EMPTY;
            return result;
        }
        // Example: with MinID 1000 and MaxID 1040, ID 1041 is rejected.
        if (ID < resultTemp.MinID || ID > resultTemp.MaxID) {
            result.ErrorID = ErrorIDs_t.WORKSHIFT_OUT_OF_RANGE;
            return result;
        }
        // Maps the official ID to a ring index. Example: FirstListItemID 40, ItemCount 50, MinID
        // 1000 and ID 1015 give 55 % 50 = 5.
        int offsetFromWorkShiftMinID = ID - resultTemp.MinID;
        if (offsetFromWorkShiftMinID < 0) {
            result.ErrorID = ErrorIDs_t.WORKSHIFT_DATA_CORRUPTED;
            return result;
        }
        int offsetFromCircleBuffer = wi.FirstListItemID + offsetFromWorkShiftMinID;
        int IndexInWorkshiftsList = offsetFromCircleBuffer % wi.ItemCount;
        byte[] CompleteItemData = mpt5.T_fp5Lists.GetListItemExtended(mpt5, Lists.Lists_t.WORK_SHIFT_LIST, IndexInWorkshiftsList);
        if (CompleteItemData == null) {
            result.ErrorID = ErrorIDs_t.TIMEOUT;
            return result;
        }
        WorkShiftListItem requestedItem = GetWorkshiftListItem(mpt5, CompleteItemData);
        if (requestedItem == null) {
            result.ErrorID = ErrorIDs_t.WORKSHIFTS_ERROR;
            return result;
        }

        // The CRC can be fine while the slot holds another shift. An ID mismatch is therefore
        // reported as WORKSHIFT_DATA_CORRUPTED.
        if (requestedItem.WorkShiftID != ID) {
            result.ErrorID = ErrorIDs_t.WORKSHIFT_DATA_CORRUPTED;
            ReleaseTempStructures(requestedItem, null, null);
            return result;
        }

        // načtení jízd, ale to udělat až v případě, že je nějaká jízda!
        ArrayList<JourneyListItem> JourneyItems;
        // A shift without journeys skips the rides list entirely and uses an empty list.
        if (requestedItem.JourneysCount > 0) {
            JourneyItems = GetJourneys(requestedItem.BeginJourneyID, requestedItem.EndJourneyID, result, mpt5);
            // GetJourneys has already set RIDES_ERROR in result.
            if (JourneyItems == null) {
                ReleaseTempStructures(requestedItem, JourneyItems, null);
                return result;
            }
        } else {
            JourneyItems = new ArrayList<JourneyListItem>();
        }
        // The identification supplies TaximeterSerialNumber for Workshift.Set.
        Identification.Result resultIdentifTax = mpt5.T_Identification.GetIdentificationMPT5();
        if (resultIdentifTax.ErrorID != Identification.ErrorIDs_t.OK) {
            result.ErrorID = ErrorIDs_t.TAXIPARAMETERS_ERROR;
            ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
            return result;
        }

        ZakladKomunikace komModul = new ZakladKomunikace();
        // Reads the company parameter block that TaxiCompanyIdentification.Parse decodes.
        byte[] ret = komModul.s8_SendRequestPARAM_VALUE_GET_REQsKontrolou(Parameters.Individual_t.CAB_COMPANY_BODY);
        if (ret == null) {
            result.ErrorID = ErrorIDs_t.TAXIPARAMETERS_ERROR;
            ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
            return result;
        }
        TaxiCompanyIdentification companyIdentification = new TaxiCompanyIdentification();
        // The company text starts 3 bytes after the data position of the reply.
        companyIdentification.Parse(ret, komModul.GetPozDataPrinterPacket() + 3);


        ZakladKomunikace komModulTaximeter = new ZakladKomunikace();
        byte[] taximeterRet = komModulTaximeter.s8_SendRequestSystemTaximeterPARAM_VALUE_GET_REQsKontrolou(10); // datum porušení mechanické plomby sdílené s měřičem
        if (taximeterRet == null) {
            result.ErrorID = ErrorIDs_t.TAXIPARAMETERS_ERROR;
            ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
            return result;
        }

        int poz_data = komModulTaximeter.GetPozDataTaximeterPacket();
        // A non-zero 16-bit value at data position + 3 means a seal date exists. The date itself
        // starts at data position + 7.
        boolean plombeDateIsChange = Utils.Ziskej16bUnsignedMSB_LSB(taximeterRet, poz_data + 3) > 0;
        GeneralTypes.T_TimeDate plombeDate = null;
        if (plombeDateIsChange)
        {
            plombeDate = new GeneralTypes().new T_TimeDate(taximeterRet, poz_data + 7);
        }


        // přepočítat součty všech jízd
        Payment_hl[] payments = GetSummaryPaymentForAllJourneys(JourneyItems);
        // Builds raw cash, card and invoice totals, then converts them to public Payment objects.
        Payment [] SummariesPayments = ConvertToAPIPayments(payments);
        // ConvertToAPIPayments returns null when any of the three payment types is missing.
        if (SummariesPayments == null)
        {
            result.ErrorID = ErrorIDs_t.CONFIG_PARAMETERS_ERROR;
            ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
            return result;
        }


        // Checked before any JourneyItem is built, because JourneyItem.set asks the tariff module
        // for per-journey tariff data.
        if (mpt5.T_TariffListModule.IsTariffListAPILoaded() == false) {
            result.ErrorID = ErrorIDs_t.API_PARAMETERS_NOT_YET_READY;
            ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
            return result;
        }
        Workshift workshiftResult = new Workshift();
        // Set has to run before the fields below, because it does not touch JourneyItems,
        // CompanyIdentification, SealDestroyInfo or the revenues.
        workshiftResult.Set(requestedItem, resultIdentifTax.identification);

        // sběr infomací o jednotlivých jízdách výkazu nové strukturou
        int CountOfJourneys = 0;
        // JourneyItems is non-null here, so this always takes its size.
        if (JourneyItems != null) CountOfJourneys = JourneyItems.size();
        JourneyItem[] workshiftJourneyItems = new JourneyItem[CountOfJourneys];
        for (int i = 0; i < CountOfJourneys; i++) {
            JourneyItem journeyItem = new JourneyItem();
            journeyItem.set(JourneyItems.get(i), mpt5);
            workshiftJourneyItems[i] = journeyItem;
        }
        workshiftResult.JourneyItems = workshiftJourneyItems;
        workshiftResult.CompanyIdentification = companyIdentification;
        // The flag reports whether a seal date was present, and plombeDate stays null otherwise.
        workshiftResult.SealDestroyInfo = new MechanicalSealDestroyInformation(plombeDate, plombeDateIsChange);
        // The revenues come from the summaries, so only non-cancelled journeys count.
        SetFareAndSupplementRevenue(workshiftResult, SummariesPayments);
        workshiftResult.SummariesPayments = SummariesPayments;
        result.WorkshiftResult = workshiftResult;
        result.ErrorID = ErrorIDs_t.OK;
        // Releases the temporary items only after all their values are copied into
        // workshiftResult.
        ReleaseTempStructures(requestedItem, JourneyItems, resultIdentifTax);
        return result;
    }

    /**
     * Official IDs of the oldest and newest journey records in the rides ring buffer.
     */
    public class ResultJourneysOfficialIdsInfo {
        public ErrorIDs_t ErrorID;
        public int OfficialMinID;
        public int OfficialMaxID;
    }

    /**
     * The ordinal matches the device payment byte at journey offset 182: 0 CASH, 1 CARD, 2
     * INVOICE. ParseJourney indexes values() with it.
     */
    public enum PaymentTypeIDs {
        CASH,
        CARD,
        INVOICE
    }

    /**
     * ParseJourney picks FIXED_PRICE_JOURNEY when byte 156 equals 1, and TARIFF_JOURNEY for any
     * other value.
     */
    enum JourneyTypeIDs {
        TARIFF_JOURNEY,                     // typ jízdy tarifní
        FIXED_PRICE_JOURNEY                 // typ jízdy s pevnou cenou
    }

    // Načtení a zpracování celého seznamu jízd služby
    ArrayList<JourneyListItem> GetJourneys(int BeginJourneyID, int EndJourneyID, Result result, MPT5 mpt5)
    {
        // GetJourneys reads journeys BeginJourneyID to EndJourneyID inclusive from the rides ring
        // buffer. On any failure it sets RIDES_ERROR in result and returns null.
        ResultJourneysOfficialIdsInfo resultOfficialInfo = new ResultJourneysOfficialIdsInfo();
        // Zjištění indexů seznamu přímo v kruhovém bufferu
        GeneralListInfo riBufferInfo = GetGeneralListInfo(Lists.Lists_t.RIDES_LIST);
        if (riBufferInfo == null) {
            result.ErrorID = ErrorIDs_t.RIDES_ERROR;
            return null;
        }
        ResultJourneysOfficialIdsInfo resultTemp;
        resultTemp = TransformInfoToJourneysOfficialIDs(mpt5, riBufferInfo, resultOfficialInfo);
        if (resultTemp == null) {
            result.ErrorID = ErrorIDs_t.RIDES_ERROR;
            return null;
        }
        // Hledané indexy jízd v kruhovém bufferu
        resultOfficialInfo = resultTemp;
        ArrayList<JourneyListItem> WorkshiftJourneys = new ArrayList<JourneyListItem>();
        // Inclusive count: IDs 200 to 204 give 5 journeys.
        int JourneyCount = EndJourneyID - BeginJourneyID + 1;
        // Distance of the first wanted journey from the oldest journey still in the buffer. A
        // negative value means it has already been overwritten.
        int BufferOffsetStart = BeginJourneyID - resultOfficialInfo.OfficialMinID;
        if (BufferOffsetStart < 0) {
            result.ErrorID = ErrorIDs_t.RIDES_ERROR;
            return null;
        }
        JourneyListItem journeyItem;
        for (int i = 0; i < JourneyCount; i++) {
            // Example: FirstListItemID 90, ItemCount 100, OfficialMinID 180 and BeginJourneyID 200
            // give indexes 10 to 14, wrapping past 99 back to 0.
            int BufferIndex = (riBufferInfo.FirstListItemID + BufferOffsetStart + i) % riBufferInfo.ItemCount;
            journeyItem = GetJourneysListItem(mpt5, BufferIndex);
            if (journeyItem == null) {
                result.ErrorID = ErrorIDs_t.RIDES_ERROR;
                return null;
            }
            // Each slot must hold the expected consecutive journey ID. Otherwise the buffer no
            // longer matches the shift's range.
            if (journeyItem.JourneyID != (BeginJourneyID + i)) {
                result.ErrorID = ErrorIDs_t.RIDES_ERROR;
                return null;
            }
            WorkshiftJourneys.add(journeyItem);
        }
        return WorkshiftJourneys;
    }

    /**
     * Returns null when the read fails or the CRC does not match, so callers never parse unchecked
     * data.
     */
    JourneyListItem GetJourneysListItem(MPT5 mpt5, int ItemBufferID) {

        byte[] CompleteItemData = mpt5.T_fp5Lists.GetListItemExtended(mpt5, Lists.Lists_t.RIDES_LIST, ItemBufferID);
        if (CompleteItemData != null) {
            if (!CheckCRCData(mpt5, CompleteItemData)) return null;
            return ParseJourney(CompleteItemData);
        }
        return null;
    }

    /**
     * The last two bytes of a record hold its checksum, computed over all the bytes before them.
     */
    boolean CheckCRCData(MPT5 mpt5, byte[] DataField) {
        int crcCalculated = mpt5.get_crc(DataField, DataField.length - 2, 0);
        int crcReceived = Utils.Ziskej16bUnsignedMSB_LSB(DataField, DataField.length - 2);
        return crcCalculated == crcReceived;
    }

    /**
     * Resolves the official IDs of the oldest and newest work-shift records. It returns null if
     * either read fails or fails its CRC.
     */
    Result TransformInfoToWorkshiftOfficialIDs(MPT5 mpt5, GeneralListInfo wi, Result result) {
        int officialMinID;
        int officialMaxID;
        officialMinID = GetWorkshiftListItemOfficialID(mpt5, wi.FirstListItemID);
        if (officialMinID == -1) return null;
        officialMaxID = GetWorkshiftListItemOfficialID(mpt5, wi.LastListItemID);
        if (officialMaxID == -1) return null;
        result.MinID = officialMinID;
        result.MaxID = officialMaxID;
        return result;
    }

    /**
     * Same as the work-shift variant, but for the rides list.
     */
    ResultJourneysOfficialIdsInfo TransformInfoToJourneysOfficialIDs(MPT5 mpt5, GeneralListInfo riBufferInfo, ResultJourneysOfficialIdsInfo result) {
        int officialMinID;
        int officialMaxID;
        officialMinID = GetJourneyOfficialID(mpt5, riBufferInfo.FirstListItemID);
        if (officialMinID == -1) return null;
        officialMaxID = GetJourneyOfficialID(mpt5, riBufferInfo.LastListItemID);
        if (officialMaxID == -1) return null;
        result.OfficialMinID = officialMinID;
        result.OfficialMaxID = officialMaxID;
        return result;
    }

    /**
     * Offset 54 holds the journey ID, the same field ParseJourney reads.
     */
    int GetJourneyOfficialID(MPT5 mpt5, int ItemBufferID) {
        byte[] CompleteItemData = mpt5.T_fp5Lists.GetListItemExtended(mpt5, Lists.Lists_t.RIDES_LIST, ItemBufferID);
        if (CompleteItemData != null) {
            if (!CheckCRCData(mpt5, CompleteItemData)) return -1;
            return Utils.getMSBLSB(CompleteItemData, 54, 4);
        }
        return -1;
    }

    /**
     * Offset 30 holds the work-shift ID, the same field ParseWorkshift reads.
     */
    int GetWorkshiftListItemOfficialID(MPT5 mpt5, int ItemID) {
        byte[] CompleteItemData = mpt5.T_fp5Lists.GetListItemExtended(mpt5, Lists.Lists_t.WORK_SHIFT_LIST, ItemID);
        if (CompleteItemData != null) {
            if (!CheckCRCData(mpt5, CompleteItemData)) return -1;
            return Utils.getMSBLSB(CompleteItemData, 30, 4);
        }
        return -1;
    }

    /**
     * Returns null for missing data or a bad CRC, otherwise the parsed record.
     */
    WorkShiftListItem GetWorkshiftListItem(MPT5 mpt5, byte[] CompleteItemData) {
        if (CompleteItemData != null) {
            if (!CheckCRCData(mpt5, CompleteItemData)) return null;
            return ParseWorkshift(CompleteItemData);
        }
        return null;
    }

    /**
     * Asks the device for the ring-buffer info of a list identified by the enum ordinal.
     */
    GeneralListInfo GetGeneralListInfo(Lists.Lists_t lists_t) {
        int ListID = lists_t.ordinal();
        for (int i = 0; i < 2; i++)  //dva pokusy, nepoštěstí-li se, vrátím null
        {
            byte[] as8_Request = new byte[2];
            // The list ID is sent as two bytes, high byte first.
            as8_Request[0] = (byte) (ListID >> 8);
            as8_Request[1] = (byte) ListID;
            ZakladKomunikace komModul = new ZakladKomunikace();
            byte[] ret = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.GET_LIST_INFO_REQ, ZakladKomunikace.Cmd_IDs_t.GET_LIST_INFO_ANSWER, as8_Request);
            // Only a missing reply is retried, at most twice in total.
            if (ret == null) continue;
            int poz_data = komModul.GetPozDataPrinterPacket();
            // A non-zero status byte or a reply for another list ends the lookup at once without a
            // retry.
            if (ret[poz_data] != 0) return null;
            int receivedListId = Utils.Ziskej16bMSB_LSB(ret, poz_data + 1);
            if (receivedListId != ListID) return null;
            GeneralListInfo wi = new GeneralListInfo();
            wi.Set(ret);
            return wi;
        }
        return null;
    }

    // Součty plateb pro hotovost, kartu a fakturu
    Payment_hl[] GetSummaryPaymentForAllJourneys(ArrayList<JourneyListItem> JourneyItems){
        // Three summaries in the fixed order cash, card, invoice, each over the same journey list.
        return new Payment_hl [] {
                GetSummaryPaymentForAllJourneys(JourneyItems, PaymentTypeIDs.CASH),
                GetSummaryPaymentForAllJourneys(JourneyItems, PaymentTypeIDs.CARD),
                GetSummaryPaymentForAllJourneys(JourneyItems, PaymentTypeIDs.INVOICE)};

    }
    //Jeden sumární řádek přes naplněné seznamy jízd
    Payment_hl GetSummaryPaymentForAllJourneys(ArrayList<JourneyListItem> JourneyItems, PaymentTypeIDs PaymentId){
        // Rate 0 starts with a zero total, so each summary has at least one VAT entry even without
        // matching journeys.
        HashMap <Integer, Integer> momsSummary = new HashMap<Integer, Integer> ();
        Integer zero = 0;
        if (!momsSummary.containsKey(zero)) {
            momsSummary.put(zero, zero);
        }

        JourneyListItem item = null;
        int key_promile, moms_hl, value;
        int TotalSummaryRevenue_hl = 0;
        int TotalSupplementValue_hl = 0;
        if (JourneyItems != null && JourneyItems.size() > 0)
        {
            for (int i = 0; i < JourneyItems.size(); i++)
            {
                item = JourneyItems.get(i);
                // Cancelled journeys and journeys of other payment types are skipped.
                if (item.StornoFlag == false && item.PaymentType == PaymentId)				// ne storno
                {

                    // Same split rule as GetMoms, so the summed VAT equals the sum of the
                    // per-journey MOMS entries.
                    if (item.SupplementValue_hl > 0 && item.FareTariffVATPromile != item.SupplementTariffVATPromile){
                        //rozpad DPH na 2 položky: doplněk a jízdné
                        key_promile = item.SupplementTariffVATPromile;
                        moms_hl = U32_VAT_GetVATfromPrice_hl(item.SupplementValue_hl,key_promile);
                        if (!momsSummary.containsKey(key_promile)) {
                            momsSummary.put(key_promile, zero);
                        }
                        value = momsSummary.get(key_promile);
                        value += moms_hl;
                        momsSummary.put(key_promile, value);

                        key_promile = item.FareTariffVATPromile;
                        moms_hl = U32_VAT_GetVATfromPrice_hl(item.TotalPrice_hl - item.SupplementValue_hl, key_promile);
                        if (!momsSummary.containsKey(key_promile)) {
                            momsSummary.put(key_promile, zero);
                        }
                        value = momsSummary.get(key_promile) + moms_hl;
                        momsSummary.put(key_promile, value);
                    }
                    else{
                        //jediná sazba DPH pro celou cenu jízdy
                        key_promile = item.FareTariffVATPromile;
                        moms_hl = U32_VAT_GetVATfromPrice_hl(item.TotalPrice_hl, key_promile);
                        if (!momsSummary.containsKey(key_promile)) {
                            momsSummary.put(key_promile, zero);
                        }
                        value = momsSummary.get(key_promile);
                        value += moms_hl;
                        momsSummary.put(key_promile, value);

                    }
                    // The totals include supplements. Fare revenue is derived later as total minus
                    // supplement.
                    TotalSupplementValue_hl += item.SupplementValue_hl;
                    TotalSummaryRevenue_hl += item.TotalPrice_hl;
                }
            }
        }
        MOMSInPayment_hl pom;
        HashMap<Integer, MOMSInPayment_hl>Payments = new  HashMap<Integer, MOMSInPayment_hl>();
        // Wraps each rate total into a MOMSInPayment_hl for Payment.Sum.
        for (Integer keyPromile: momsSummary.keySet()){
            pom = new MOMSInPayment_hl(keyPromile, momsSummary.get(keyPromile));
            Payments.put(keyPromile, pom);
        }
        momsSummary.clear();
        return new Payment_hl(PaymentId, Payments, TotalSummaryRevenue_hl, TotalSupplementValue_hl);
    }
    /**
     * Turns the three raw summaries into public Payment objects and finds each type by PaymentId,
     * so input order does not matter. It returns null if any type is absent.
     */
    Payment [] ConvertToAPIPayments(Payment_hl [] Payments_hl){
        int indexFaktura = -1;
        int indexCash = -1;
        int indexCard = -1;
        int [] indexes_nonFaktura = new int[2];
        int pom_index;
        int i = 0;
        // Reads exactly indexes 0 to 2, so the input array must hold at least three entries.
        for (int paymentIndex = 0; paymentIndex < 3; paymentIndex++) {
            switch (Payments_hl[paymentIndex].PaymentId) {
                case INVOICE:
                    indexFaktura = paymentIndex;
                    break;
                default:
                    if (i > indexes_nonFaktura.length) return null; // nelze naplnit, více hodnot ke zpracování
                    pom_index = i++;
                    indexes_nonFaktura[pom_index] = paymentIndex;
                    if (Payments_hl[paymentIndex].PaymentId == PaymentTypeIDs.CASH)indexCash = paymentIndex;
                    else if (Payments_hl[paymentIndex].PaymentId == PaymentTypeIDs.CARD)indexCard = paymentIndex;
            }
        }
        if (indexFaktura == -1) return null; // chybí sumář, je to v rozporu s požadavkem vždy mít definice sumářů
        if (indexCash == -1) return null; // chybí sumář, je to v rozporu s požadavkem vždy mít definice sumářů
        if (indexCard == -1) return null; // chybí sumář, je to v rozporu s požadavkem vždy mít definice sumářů
        // Each Payment gets one Sum with conversion, which fills its SEK total and VAT list.
        Payment paymentCASH = new Payment("Payment Cash", Payments_hl[indexCash], PaymentTypeIDs.CASH);
        paymentCASH.Sum(Payments_hl[indexCash], true);

        Payment paymentCARD = new Payment("Payment Card", Payments_hl[indexCard], PaymentTypeIDs.CARD);
        paymentCARD.Sum(Payments_hl[indexCard], true);

        Payment paymentInvoice = new Payment("Payment Invoice", Payments_hl[indexFaktura], PaymentTypeIDs.INVOICE);
        paymentInvoice.Sum(Payments_hl[indexFaktura], true);
        return new Payment[] {paymentCASH, paymentCARD, paymentInvoice};

    }

    /**
     * ParseWorkshift decodes the fixed record layout: name 0–29, ID 30, driver 34, car
     * registration 75, begin/end time 91/97, journey IDs 103/107, begin/end totalizers 111/179,
     * checksum 247.
     */
    WorkShiftListItem ParseWorkshift(byte[] CompleteItemData) {
        WorkShiftListItem ReceivedItem = new WorkShiftListItem();

        // infomativní data
        try{

            byte [] NameByteArray = new byte [30];
            int i;
            // Text stops at the first zero byte or the field width, whichever comes first, and is
            // decoded as windows-1250.
            for (i = 0; i < 30; i++) NameByteArray [i] = 0;
            for (i = 0; i < 30; i++) {
                if (CompleteItemData [i] == 0) break;
                NameByteArray [i] = CompleteItemData [i];
            }
            ReceivedItem.WorkShiftName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.WorkShiftName = "?";
        }

        // The same offset is used by GetWorkshiftListItemOfficialID for the range lookup.
        ReceivedItem.WorkShiftID = Utils.getMSBLSB(CompleteItemData, 30, 4);


        // číslo Driveru
        try{

            byte [] NameByteArray = new byte [31];
            int i;
            for (i = 0; i < 31; i++) NameByteArray [i] = 0;
            for (i = 0; i < 31; i++) {
                if (CompleteItemData [i + 34] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 34];
            }
            ReceivedItem.DriverNumber = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.DriverNumber = "?";
        }

        try{
            // Evidenční číslo vozu
            byte [] NameByteArray = new byte [16];
            int i;
            for (i = 0; i < 16; i++) NameByteArray [i] = 0;
            for (i = 0; i < 16; i++) {
                if (CompleteItemData [i + 75] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 75];
            }
            ReceivedItem.CarRegistrationNumber = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.CarRegistrationNumber = "?";
        }

        // servisní data
        ReceivedItem.BeginWorkShift = new GeneralTypes().new T_TimeDate(CompleteItemData, 91);

        ReceivedItem.EndWorkShift = new GeneralTypes().new T_TimeDate(CompleteItemData, 97);
        ReceivedItem.BeginJourneyID = Utils.getMSBLSB(CompleteItemData, 103, 4);
        ReceivedItem.EndJourneyID = Utils.getMSBLSB(CompleteItemData, 107, 4);
        ReceivedItem.BeginWorkshiftTotalizers = new GeneralTypes().new Totalizers(CompleteItemData, 111);
        ReceivedItem.EndWorkshiftTotalizers = new GeneralTypes().new Totalizers(CompleteItemData, 179);
        // The journey count is the difference of the cumulative counters, e.g. 480 - 472 = 8.
        ReceivedItem.JourneysCount = ReceivedItem.EndWorkshiftTotalizers.CountOfJourneys - ReceivedItem.BeginWorkshiftTotalizers.CountOfJourneys;

        ReceivedItem.WorkShiftCRC = Utils.getMSBLSB(CompleteItemData, 247, 2);
        return ReceivedItem;
    }

    /**
     * ParseJourney decodes the fixed journey layout; per-tariff distance and time slots run from
     * 261 up to the checksum at 861.
     */
    JourneyListItem ParseJourney(byte[] CompleteItemData) {
        JourneyListItem ReceivedItem = new JourneyListItem();

        // infomativní data
        try{
            // číslo Driveru
            byte [] NameByteArray = new byte [31];
            int i;
            for (i = 0; i < 31; i++) NameByteArray [i] = 0;
            for (i = 0; i < 31; i++) {
                if (CompleteItemData [i] == 0) break;
                NameByteArray [i] = CompleteItemData [i];
            }
            ReceivedItem.DriverNumber = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.DriverNumber = "?";
        }

        try{
            // jméno jízdy
            byte [] NameByteArray = new byte [13];
            int i;
            for (i = 0; i < 13; i++) NameByteArray [i] = 0;
            for (i = 0; i < 13; i++) {
                if (CompleteItemData [i + 41] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 41];
            }
            ReceivedItem.JourneyName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.JourneyName = "?";
        }


        // servisní data
        ReceivedItem.JourneyID = Utils.getMSBLSB(CompleteItemData, 54, 4);

        ReceivedItem.BeginJourney = new GeneralTypes().new T_TimeDate(CompleteItemData, 58);

        ReceivedItem.EndJourney = new GeneralTypes().new T_TimeDate(CompleteItemData, 64);

        // Copies the 13 tariff history bytes unchanged for the tariff module.
        for (int i = 0; i < 13; i++)
        {
            ReceivedItem.TariffHistory [i] = CompleteItemData [70 + i];
        }

        // Value in hundredths: 1234 gives 12.34 km.
        ReceivedItem.Distance_km = Utils.getMSBLSB(CompleteItemData, 83, 4) / 100.0;  // ujetá vzdálenost v km

        ReceivedItem.StartPrice = Utils.getMSBLSB(CompleteItemData, 87, 4) / 100.0;   // startovací cena v Kč

        ReceivedItem.TotalPrice_hl = Utils.getMSBLSB(CompleteItemData, 91, 4);

        try{
            // jmeno supplementu
            byte [] NameByteArray = new byte [11];
            int i;
            for (i = 0; i < 11; i++) NameByteArray [i] = 0;
            for (i = 0; i < 11; i++) {
                if (CompleteItemData [i + 95] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 95];
            }
            ReceivedItem.SupplementName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.SupplementName = "?";
        }


        ReceivedItem.SupplementValue_hl = Utils.getMSBLSB(CompleteItemData, 106, 4);

        try{
            // jmeno absolutní slevy
            byte [] NameByteArray = new byte [11];
            int i;
            for (i = 0; i < 11; i++) NameByteArray [i] = 0;
            for (i = 0; i < 11; i++) {
                if (CompleteItemData [i + 110] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 110];
            }
            ReceivedItem.AbsoluteDiscountName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.AbsoluteDiscountName = "?";
        }


        ReceivedItem.AbsoluteDiscountValue = Utils.getMSBLSB(CompleteItemData, 121, 4) / 100.0;

        try{
            // jmeno relativní slevy
            byte [] NameByteArray = new byte [11];
            int i;
            for (i = 0; i < 11; i++) NameByteArray [i] = 0;
            for (i = 0; i < 11; i++) {
                if (CompleteItemData [i + 125] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 125];
            }
            ReceivedItem.RelativeDiscountName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.RelativeDiscountName = "?";
        }

        // A single byte holding whole percent.
        ReceivedItem.RelativeDiscountValuePercent = Utils.getMSBLSB(CompleteItemData, 136, 1);
        ReceivedItem.RelativeDiscountValueMoney = Utils.getMSBLSB(CompleteItemData, 137, 4) / 100.0;

        try{
            // jmeno fixní ceny
            byte [] NameByteArray = new byte [11];
            int i;
            for (i = 0; i < 11; i++) NameByteArray [i] = 0;
            for (i = 0; i < 11; i++) {
                if (CompleteItemData [i + 141] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 141];
            }
            ReceivedItem.FixedPriceName = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.FixedPriceName = "?";
        }

        ReceivedItem.FixedPriceValue = Utils.getMSBLSB(CompleteItemData, 152, 4) / 100.0;

        // Byte 156 equal to 1 marks a fixed-price journey. Any other value counts as tariff.
        if (CompleteItemData [156] == 1)
        {
            ReceivedItem.JourneyType = JourneyTypeIDs.FIXED_PRICE_JOURNEY;
        }
        else
        {
            ReceivedItem.JourneyType = JourneyTypeIDs.TARIFF_JOURNEY;
        }

        // A zero byte marks the journey as cancelled, and any other value as valid.
        if (CompleteItemData [157] == 0)
        {
            ReceivedItem.StornoFlag = true;
        }
        else
        {
            ReceivedItem.StornoFlag = false;
        }

        try{
            // Evidenční číslo vozu
            byte [] NameByteArray = new byte [16];
            int i;
            for (i = 0; i < 16; i++) NameByteArray [i] = 0;
            for (i = 0; i < 16; i++) {
                if (CompleteItemData [i + 158] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 158];
            }
            ReceivedItem.CarRegistrationNumber = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.CarRegistrationNumber = "?";
        }

        ReceivedItem.BookingNumber = Utils.getMSBLSB(CompleteItemData, 174, 4);

        ReceivedItem.CustomerNumber = Utils.getMSBLSB(CompleteItemData, 178, 4);

        // The byte is used directly as the ordinal: 0 CASH, 1 CARD, 2 INVOICE.
        ReceivedItem.PaymentType = PaymentTypeIDs.values()[Utils.getMSBLSB(CompleteItemData, 182, 1)];

        // An invoice without a customer number is moved to CASH before summaries are built, so it
        // counts in the cash totals.
        if (ReceivedItem.PaymentType == PaymentTypeIDs.INVOICE && ReceivedItem.CustomerNumber == -1)
        {
            ReceivedItem.PaymentType = PaymentTypeIDs.CASH;     // faktura bez čísla zákazníka se počítá jako hotovost
        }

        // Example: 250 means 25 % VAT. GetMoms and the summaries pass this value to
        // U32_VAT_GetVATfromPrice_hl.
        ReceivedItem.FareTariffVATPromile = Utils.getMSBLSB(CompleteItemData, 183, 2);         // sazba DPH jízdy v promile!
        ReceivedItem.SupplementTariffVATPromile = Utils.getMSBLSB(CompleteItemData, 185, 2);         // sazba DPH Doplňku v promile!

        ReceivedItem.BeginJourneyGPS.GetGpsFromBytes(CompleteItemData, 187);         // GPS začátku jízdy

        ReceivedItem.EndJourneyGPS.GetGpsFromBytes(CompleteItemData, 198);         // GPS konce jízdy

        try{
            // jmeno počátečního místa jízdy Odkud
            byte [] NameByteArray = new byte [25];
            int i;
            for (i = 0; i < 25; i++) NameByteArray [i] = 0;
            for (i = 0; i < 25; i++) {
                if (CompleteItemData [i + 209] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 209];
            }
            ReceivedItem.BeginJourneyAddress = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.BeginJourneyAddress = "?";
        }

        try{
            // jmeno cílového místa jízdy Kam
            byte [] NameByteArray = new byte [25];
            int i;
            for (i = 0; i < 25; i++) NameByteArray [i] = 0;
            for (i = 0; i < 25; i++) {
                if (CompleteItemData [i + 234] == 0) break;
                NameByteArray [i] = CompleteItemData [i + 234];
            }
            ReceivedItem.EndJourneyAddress = new String (NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.EndJourneyAddress = "?";
        }

        ReceivedItem.VehicleIdInFleet = Utils.getMSBLSB(CompleteItemData, 259, 2); // id vozidla ve flotile

        // vzdalenosti
        for (int j = 0; j < 100; j++)
        {
            // Slot j takes 6 bytes: 3 for distance, then 3 for time. Slot 99 ends at 261 + 600 =
            // 861.
            ReceivedItem.TariffAccounting [j].PaiedDistance_Km = Utils.getMSBLSB(CompleteItemData, 261 + j * 6, 3);
            ReceivedItem.TariffAccounting [j].PaiedTime_s      = Utils.getMSBLSB(CompleteItemData, 261 + j * 6 + 3, 3);
        }

        // The stored checksum is kept only for reference. CheckCRCData has already validated the
        // record before parsing.
        ReceivedItem.JourneyCRC = Utils.getMSBLSB(CompleteItemData, 861, 2); // Kontrolní součet jízdy

        return ReceivedItem;
    }
}
