/*
 * Plain data holders for values exchanged with the taximeter. T_GPS decodes the 11-byte position
 * record, the layout GPS.DoOperations also builds, and turns it into signed degrees; Totalizers
 * decodes sixteen consecutive 4-byte counters, scaling money and kilometre fields by 1/100. The
 * remaining classes hold a time and date, smart tariff lists and tariff accounting values. T_GPS
 * is static, whereas every other class is an inner class, so creating one needs an enclosing
 * GeneralTypes instance.
 */
package com.pritavel.mpt5lib;

public class GeneralTypes
{
    /**
     * Holds a position as magnitudes in 1/10000 minute plus hemisphere letters, matching the
     * packet layout; Status is the raw eleventh byte.
     */
    public static class T_GPS
    {
        public T_GPS()
        {
            Latitude_x0001min = 0;
            // A new instance is position 0 with 'N' and 'W', which both getters turn into 0.0.
            LatitudePolarity = 'N';
            Longitude_x0001min = 0;
            LongitudePolarity = 'W';
            Status = 0;
        }
        public int Latitude_x0001min = 0;
        public int LatitudePolarity = 'N';
        public int Longitude_x0001min = 0;
        public int LongitudePolarity = 'W';
        public int Status = 0;

        public void GetGpsFromBytes(byte[] Bytes, int Position)
        {
            // Rebuilds each magnitude MSB first, for example bytes 01 CA 74 74 give 1·16777216 +
            // 202·65536 + 116·256 + 116 = 30045300; the & 0xff stops sign extension of each byte.
            // Position must leave 11 bytes in the array.
            Latitude_x0001min = (Bytes[Position + 0] & 0xff)*(1<<24) + (Bytes[Position + 1] & 0xff) *(1<<16)+ (Bytes[Position + 2] & 0xff) *(1<<8) + (Bytes[Position + 3] & 0xff);
            // Polarity and status bytes are sign-extended, which does not affect the ASCII letters
            // but turns a status byte above 127 into a negative value.
            LatitudePolarity = Bytes[Position + 4];
            Longitude_x0001min = (Bytes[Position + 5] & 0xff)*(1<<24) + (Bytes[Position + 6] & 0xff) *(1<<16)+ (Bytes[Position + 7] & 0xff) *(1<<8) + (Bytes[Position + 8] & 0xff);
            LongitudePolarity = Bytes[Position + 9];
            Status = Bytes[Position + 10];
        }

        /**
         * Returning latitude as a double, negative if 'south'
         */
        public double GetLatitudeDouble()
        {
            // Divides by 60 × 10000 to undo the encoding, so 30045300 becomes 50.0755, negated
            // when the letter is 'S'; any other letter gives a positive value.
            double Value = (double)Latitude_x0001min*1/600000;
            if (LatitudePolarity == 'S') Value*=-1;
            return Value;
        }

        /**
         * Returning longitude as a double, negative if 'west'
         */
        public double GetLongitudeDouble()
        {
            // Same conversion; only 'W' gives a negative result.
            double Value = (double)Longitude_x0001min*1/600000;
            if (LongitudePolarity == 'W') Value*=-1;
            return Value;
        }


    }

    public class T_TimeDate
    {
        /**
         * Reads six consecutive bytes from Index as day, month, year, hour, minute and second;
         * each is sign-extended and stored as is, with no century added to the year.
         */
        public T_TimeDate(byte[] InitData, int Index)
        {
            Day = InitData[Index];
            Month = InitData[Index + 1];
            Year = InitData[Index + 2];
            Hour = InitData[Index + 3];
            Minute = InitData[Index + 4];
            Second = InitData[Index + 5];
        }

        /**
         * Copies the six fields from Source, which must not be null.
         */
        public T_TimeDate(T_TimeDate Source)
        {
            Day = Source.Day;
            Month = Source.Month;
            Year = Source.Year;
            Hour = Source.Hour;
            Minute = Source.Minute;
            Second = Source.Second;
        }

        /**
         * Defaults to day 1 of month 1, year 0, at 00:00:00.
         */
        public T_TimeDate()
        {
            Day = 1;
            Month = 1;
            Year=0;
            Hour=0;
            Minute=0;
            Second=0;
        }


        public int Day;
        public int Month;
        public int Year;
        public int Hour;
        public int Minute;
        public int Second;
    }

    public class Totalizers
    {
        public int TotalDistance_x10m;    //ujeta vzdalenost v desítkách metrů
        public double DistanceForRent_km;
        public double FareRevenue_Kr;
        public int CountOfJourneys;
        public double SupplementRevenue_Kr;
        public double Discount_Kr;
        public int DistanceInHired_x10m;
        public int DistanceInStopped_x10m;
        public double Private_Km;
        public double Storno_TotalDistance_km;
        public double Storno_DistanceForRent_km;
        public double Storno_FareRevenue_Kr;
        public int Storno_CountOfJourneys;
        public double Storno_SupplementRevenue_Kr;
        public double Storno_Discount_Kr;
        public double MOMS_Kr;

        /**
         * Reads sixteen 4-byte fields, 64 bytes, starting at Index through Utils.getMSBLSB; Index
         * is a local copy, so the caller's index is not advanced. Money and kilometre fields are
         * divided by 100, so a raw 12345 becomes 123.45, while counts and the _x10m distances stay
         * raw.
         */
        public Totalizers(byte[] InitData, int Index)
        {
            TotalDistance_x10m = Utils.getMSBLSB(InitData, Index, 4);  Index += 4;
            DistanceForRent_km = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            FareRevenue_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            CountOfJourneys = Utils.getMSBLSB(InitData, Index, 4); Index += 4;
            SupplementRevenue_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Discount_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            DistanceInHired_x10m = Utils.getMSBLSB(InitData, Index, 4); Index += 4;
            DistanceInStopped_x10m = Utils.getMSBLSB(InitData, Index, 4); Index += 4;
            Private_Km = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Storno_TotalDistance_km = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Storno_DistanceForRent_km = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Storno_FareRevenue_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Storno_CountOfJourneys = Utils.getMSBLSB(InitData, Index, 4); Index += 4;
            Storno_SupplementRevenue_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            Storno_Discount_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
            MOMS_Kr = (double)Utils.getMSBLSB(InitData, Index, 4) / 100; Index += 4;
        }

        /**
         * Starts with every total at zero; Clear restores that state on an existing instance.
         */
        public Totalizers(){Clear();}

        public void Clear()
        {
            TotalDistance_x10m = 0;
            DistanceForRent_km = 0;
            FareRevenue_Kr = 0;
            CountOfJourneys = 0;
            SupplementRevenue_Kr = 0;
            Discount_Kr = 0;
            DistanceInHired_x10m = 0;
            DistanceInStopped_x10m = 0;
            Private_Km = 0;
            Storno_TotalDistance_km = 0;
            Storno_DistanceForRent_km = 0;
            Storno_FareRevenue_Kr = 0;
            Storno_CountOfJourneys = 0;
            Storno_SupplementRevenue_Kr = 0;
            Storno_Discount_Kr = 0;
            MOMS_Kr = 0;
        }

        void Release()
        {

        }
    }

    public class SmartTariffListItem
    {
        //Definice jedné položky v seznamu chytrých tarifů
        public String Name = "";
        /**
         * Numeric IDs and the tariff-change limit start at 0 and Name at an empty string until
         * filled by the caller.
         */
        public int GroupID = 0;
        public int PhysicTariffID = 0;
        public int NextSmartTariffID = 0;
        public int LimitForTariffChange = 0;
        public int ConditionID = 0;
    }

    public class SmartTariffList
    {
        public SmartTariffListItem[] Items = null;
        public int ItemCount = 0;

        /**
         * Allocates NewItemCount items and creates each one, so no slot is null; ItemCount mirrors
         * the array length, and a negative count throws NegativeArraySizeException.
         */
        public SmartTariffList(int NewItemCount)
        {
            Items = new SmartTariffListItem[NewItemCount];
            ItemCount = NewItemCount;
            for(int i = 0; i < NewItemCount; i++)
                Items[i] = new SmartTariffListItem();
        }
    }

    public class SmartTariffGroupListItem
    {
        //Definice jedné položky v seznamu skupin chytrých tarifů
        public String Name = "";
    }

    public class SmartTariffGroupList
    {
        public SmartTariffGroupListItem[] Items = null;
        public int ItemCount = 0;

        /**
         * Same as SmartTariffList: every slot holds a new item.
         */
        public SmartTariffGroupList(int NewItemCount)
        {
            Items = new SmartTariffGroupListItem[NewItemCount];
            ItemCount = NewItemCount;
            for(int i = 0; i < NewItemCount; i++)
                Items[i] = new SmartTariffGroupListItem();
        }
    }



    public class TariffAccountingItem
    {
        public double PaiedDistance_Km;
        public double PaiedTime_s;

        /**
         * Copies both paid values into Destination, which must not be null; this instance is left
         * unchanged.
         */
        void CopyTo(TariffAccountingItem Destination)
        {
            Destination.PaiedDistance_Km = this.PaiedDistance_Km;
            Destination.PaiedTime_s = this.PaiedTime_s;
        }
    }

}
