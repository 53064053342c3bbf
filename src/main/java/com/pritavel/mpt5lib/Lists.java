/*
 * Reads rows of the device's configuration lists (discounts, surcharges, VAT, smart tariffs and
 * tariff groups) over a request/answer protocol and turns each row into an item object. Each list
 * getter first checks the MPT5 instance and its communication state. It then requests a fixed
 * number of rows by index, retries each row once, and gives up on the whole list if a row still
 * fails. GetSuccessResponseReadListRow sends the row request and checks the echoed status and IDs;
 * the parsers then decode the payload that starts six bytes past the data position at fixed
 * offsets. For rows flagged as extended, GetListItemExtended also gathers asynchronous event
 * packets through KomModulExtendedListRow and appends their payload to the basic row data.
 */
package com.pritavel.mpt5lib;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Lists {
    /**
     * The ordinal of each constant is sent to the device as the list ID, so reordering or
     * inserting constants changes which list is requested.
     */
    enum Lists_t {
        VIRTUAL_TARIFF_LIST,
        VIRTUAL_TARIFF_GROUP_LIST,
        CONTRACT_RIDE_LIST,
        ABSOLUTE_DISCOUNT_LIST,
        RELATIVE_DISCOUNT_LIST,
        ABSOLUTE_SURCHARGE_LIST,
        RIDES_LIST,
        FAULT_MEMORY_LIST,
        SERVICE_ACTION_LIST,
        PHYSIC_TARIFF_LIST,
        WORK_SHIFT_LIST,
        VAT_LIST
    };

    /**
     * userList is filled only when ErrorID is OK; on every error path it stays null and only
     * ErrorID and ListID are set.
     */
    public class DiscountsOrSupplementsUserListResult
    {
        public ErrorIDs_t ErrorID;
        public DiscountsOrSupplementsUserList_t ListID;
        public BasicList userList;
    };

    /**
     * Public subset of the lists that GetDiscountsOrSupplementsList maps onto Lists_t by name;
     * these ordinals are never sent, so their order differs from Lists_t without harm.
     */
    public enum DiscountsOrSupplementsUserList_t {
        CONTRACT_RIDE_LIST,
        ABSOLUTE_DISCOUNT_LIST,
        RELATIVE_DISCOUNT_LIST,
        ABSOLUTE_SURCHARGE_LIST,
        VAT_LIST
    }

    //Identifiery chybovych stavu operace
    public enum ErrorIDs_t
    {
        OK,
        WRONG_LIST_ID,
        OTHER_ERROR,
        /**TAXIMETR JE VYPNUTY*/
        TAX_IN_OFF
    }

    public class BasicListItem
    {
        /**Cislo polozky*/
        public double Value = 0;
        /**Textovy popis polozky*/
        public String TextDescription = "";

        /**
         * Copies both fields into the given item; the String reference is shared, which is fine
         * because Java strings are immutable.
         */
        public void CopyTo(BasicListItem Item)
        {
            Item.Value = Value;
            Item.TextDescription = TextDescription;
        }

        /**
         * After this call TextDescription is null, so CopyTo or any reader of the text would pass
         * on null.
         */
        void Release()
        {
            TextDescription = null;
        }
    };


    /**
     * LIST_ITEMS (5) is the number of rows GetDiscountsOrSupplementsList reads; Items is not
     * allocated here and must be set before Release, which dereferences every element.
     */
    public class BasicList
    {
        /**maximalni pocet polozek v listu*/
        static final int LIST_ITEMS = 5;
        /**Jednotlive polozky v listu*/
        public BasicListItem[] Items;

        void Release()
        {
            for(int i = 0; i < Items.length; i++)
                Items[i].Release();
        }

    }

    /**
     * Sends a READ_LIST_ROW request whose 4-byte payload is the list ID then the item ID, each
     * high byte first; ListID 2 and ItemID 3 give {0x00, 0x02, 0x00, 0x03}. The answer must have a
     * zero status byte at the data position followed by the same list and item IDs as 16-bit
     * values, otherwise null is returned. On success the whole raw packet is returned, and callers
     * use the same komModul to find the data position again.
     */
    byte[] GetSuccessResponseReadListRow(int ListID, int ItemID, ZakladKomunikace komModul)
    {
        byte[] Data = new byte[4];
        // The byte cast keeps only the low 8 bits, so the missing mask here gives the same result
        // as the masks on the item ID.
        Data[0] = (byte) (ListID >> 8);
        Data[1] = (byte) ListID;
        Data[2] = (byte)((ItemID >> 8) & 0x00FF);
        Data[3] = (byte)(ItemID & 0x00FF);
        byte[] ret = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.READ_LIST_ROW_REQ, ZakladKomunikace.Cmd_IDs_t.READ_LIST_ROW_ANSWER,
                Data, ZakladKomunikace.TIMEOUT_3SEC );
        if(ret == null) return null;
        int poz_data = komModul.GetPozDataPrinterPacket();
        // A non-zero status byte means the device refused the row.
        if(ret[poz_data] != 0) return null;
        int receivedListID = Utils.Ziskej16bUnsignedMSB_LSB(ret, poz_data+1);
        // Comparing the echoed IDs makes sure the answer belongs to this request and not to an
        // earlier one.
        if(receivedListID != ListID) return null;
        int receivedItemID = Utils.Ziskej16bUnsignedMSB_LSB(ret, poz_data+3);
        if(receivedItemID != ItemID) return null;
        return ret;
    }

    /**
     * Metoda provede ziskani vsech dat pro danou polozku
     * @param  mpt5  referenci na objekt MPT
     * @param  lists ID listu
     * @param  ItemID ID zaznamu
     * @return vraci pole bytu, ze kterych jsou data s daty pro polozku
     */
    byte[] GetListItemExtended(MPT5 mpt5, Lists_t  lists, int ItemID)
    {
        // Result layout: basic row payload first, then the extended bytes from the event packets;
        // null if the basic request fails or the announced extension never arrives completely.
        byte[] CompleteData = null;

        ZakladKomunikace komModulBasic = new ZakladKomunikace();
        KomModulExtendedListRow komModuleExt = new KomModulExtendedListRow(lists.ordinal());
        boolean bDalsiData = false;
        int poz_data_basic = 0;
        // Async collection starts before the request is sent, so event packets are gathered from
        // the moment the request goes out.
        komModuleExt.SpustAsynchroRezim(ZakladKomunikace.Cmd_IDs_t.READ_LIST_ROW_EVENT.ordinal());
        // Goes through the MPT5 instance's Lists object rather than this one; komModulBasic is
        // passed in so its data position can be read afterwards.
        byte []ret = mpt5.T_fp5Lists.GetSuccessResponseReadListRow(lists.ordinal(), ItemID, komModulBasic);
        if(ret != null)
        {
            poz_data_basic = komModulBasic.GetPozDataPrinterPacket();
            // The byte after the status and the four ID bytes marks an extended row; because Java
            // bytes are signed, raw values 0x80 to 0xFF count as not extended.
            boolean jeRozsireny = ret[poz_data_basic+5] > 0;
            if(jeRozsireny)
            {
                // Blocks until every event packet of the row has been collected; on failure the
                // async mode is stopped and the buffer released before returning null.
                bDalsiData = komModuleExt.ZiskejNactenyVsechnyAsynchroPakety();
                if(bDalsiData == false)
                {
                    komModuleExt.StopAsynchroRezim();
                    komModuleExt.Release();
                    return  null;
                }
            }
        }
        // Reached on every path that did not return early, including a failed basic request, so
        // async mode is always stopped here.
        komModuleExt.StopAsynchroRezim();
        if(ret != null)
        {
            int PureExtDataLength = 0;
            if(bDalsiData) PureExtDataLength = komModuleExt.GetListResultSize();
            //delka zakladnich dat bez hlavicky a bez 2 bytu CRC na konci
            int PureDataBasicLength = ret.length - (poz_data_basic+6+2);
            CompleteData = new byte[PureDataBasicLength+PureExtDataLength];
            System.arraycopy(ret, poz_data_basic+6, CompleteData, 0, PureDataBasicLength);
            // Extended bytes go directly after the basic payload, so CompleteData is sized to hold
            // both.
            if(PureExtDataLength > 0) komModuleExt.Copy(CompleteData, PureDataBasicLength);
        }
        komModuleExt.Release();
        return CompleteData;
    }


    /**
     * Reads all five rows of the chosen list and returns them together with an error code; ListID
     * is echoed into the result on every path.
     */
    DiscountsOrSupplementsUserListResult GetDiscountsOrSupplementsList(DiscountsOrSupplementsUserList_t ListID)
    {
        DiscountsOrSupplementsUserListResult Res = new DiscountsOrSupplementsUserListResult();
        Res.ListID = ListID;

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null)
        {
            Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return Res;
        }
        // Any non-null communication problem state is reported as TAX_IN_OFF, whatever the problem
        // is.
        if (mpt5.GetCommunicationProblemState() != null)
        {
            Res.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return Res;
        }
        Lists_t  Lists;
        switch (ListID)
        {
            case CONTRACT_RIDE_LIST:
                Lists = Lists_t.CONTRACT_RIDE_LIST;
                break;
            case ABSOLUTE_DISCOUNT_LIST:
                Lists = Lists_t.ABSOLUTE_DISCOUNT_LIST;
                break;
            case RELATIVE_DISCOUNT_LIST:
                Lists = Lists_t.RELATIVE_DISCOUNT_LIST;
                break;
            case ABSOLUTE_SURCHARGE_LIST:
                Lists = Lists_t.ABSOLUTE_SURCHARGE_LIST;
                break;
            case VAT_LIST:
                Lists = Lists_t.VAT_LIST;
                break;
            // Reached only by constants added to DiscountsOrSupplementsUserList_t without a
            // matching case here.
            default:
                Res.ErrorID = ErrorIDs_t.WRONG_LIST_ID;
                return Res;
        }
        BasicListItem[] Data = new BasicListItem[BasicList.LIST_ITEMS];
        for (int i = 0; i < Data.length; i++)
        {
            // Rows are requested by index 0 to 4; a failed row is asked for a second time before
            // the whole list is given up.
            BasicListItem item = GetDiscountsOrSupplementsItemReceivedBytes(Lists, (byte)i);
            if (item == null)
            {
                //ted to dam jeste jeden dalsi, pokud selze, tak ok havaruju
                item = GetDiscountsOrSupplementsItemReceivedBytes(Lists, (byte)i);
            }
            if (item == null)
            {
                // Rows already read are dropped; userList stays null.
                Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return Res;
            }
            Data[i] = item;
        }
        Res.userList = new BasicList();
        Res.userList.Items = Data;
        Res.ErrorID = ErrorIDs_t.OK;
        return Res;
    }


    /**
     * Copies everything from six bytes past the data position to the end of the packet, trailing
     * bytes included; the parser reads only fixed offsets, so the extra bytes are ignored.
     */
    BasicListItem GetDiscountsOrSupplementsItemReceivedBytes(Lists_t Lists, byte ItemID)
    {
        int ListID = Lists.ordinal();
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] ret = GetSuccessResponseReadListRow(ListID, ItemID, komModul);
        if (ret == null) return null;
        int poz_data = komModul.GetPozDataPrinterPacket();
        //vyrobim si tedka novy pole dat abych to mel pekne v kupe:
        byte []ItemData = new byte[ret.length-(poz_data+6)];
        System.arraycopy(ret, poz_data+6, ItemData, 0, ItemData.length);
        //sem uz dale pracuju s tym polem
        return ParseDiscountsOrSupplementsUserListItem(ItemData, Lists);
    }


    /**
     * Payload layout: bytes 0 to 10 hold the name, zero-terminated unless it fills all 11 bytes,
     * in windows-1250; the value starts at byte 11. A relative discount is one unsigned byte (0xFF
     * gives 255), VAT is a 16-bit value from bytes 11 and 12, and every other list uses four bytes
     * read by Utils.getMSBLSB and divided by 100, so a raw 1250 becomes 12.5.
     */
    BasicListItem ParseDiscountsOrSupplementsUserListItem(byte[] ItemData, Lists_t  Lists)
    {
        BasicListItem ReceivedItem = new BasicListItem();
        //nacteme nazev
        String Name = "";
        try
        {
            byte[] NameByteArray = new byte[11];
            int i = 0;
            for (i = 0; i < NameByteArray.length; i++)
            {
                if (ItemData[i] == 0) break;
                NameByteArray[i] = ItemData[i];
            }
            // i is the number of bytes before the terminator, or 11 when none was found; since
            // Name starts empty, += works as a plain assignment.
            Name += new String(NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            // Used only if the JVM lacks the windows-1250 charset; the value below is still
            // decoded.
            Name += "?";
        }
        switch (Lists)
        {
            case RELATIVE_DISCOUNT_LIST:
                ReceivedItem.Value = ItemData[11] & 0xFF;
                break;
            case VAT_LIST:
                ReceivedItem.Value = Utils.Ziskej16bUnsignedMSB_LSB(ItemData, 11);
                break;
            default:
                //absolutni hodnoty: - jsou ve 100tinach, vydelim si ale 100, bude to double a budu si to nejak zobrazovat
                ReceivedItem.Value = ((double)Utils.getMSBLSB(ItemData, 11, 4)) / 100;
                break;
        }
        ReceivedItem.TextDescription = Name;
        return ReceivedItem;
    }

    /**
     * Struktura definujici jednu polozku inteligentniho tarifu
     */
    public class SmartTariffListItem
    {
        /**
         * textovy popis polozky
         */
        public String Name = "";

        /**
         * cislo inteligentniho tarifu
         */
        public int SmartTariffID;
        /**
         * Specifikuje zaradeni do skupiny
         */
        public int GroupID = 0;
        /**
         * cislo fyzickeho tarifu
         */
        public int PhysicTariffID = 0;
        /**
         * cislo nasledujiciho inteligentniho tarifu
         */
        public int NextSmartTariffID = 0;

        /**
         * Filled from four bytes at payload offset 14 by ParseSmartTariffListItem.
         */
        public int LimitForTariffChange = 0;
        /**
         * Conditions for use smart tariff
         */
        public int ConditionID = 0;

        /**
         * new String(Name) gives the target its own string object; Name must not be null.
         */
        public void CopyTo(SmartTariffListItem Item)
        {
            Item.Name = new String(Name);
            Item.SmartTariffID = SmartTariffID;
            Item.GroupID = GroupID;
            Item.PhysicTariffID = PhysicTariffID;
            Item.NextSmartTariffID = NextSmartTariffID;
            Item.LimitForTariffChange = LimitForTariffChange;
            Item.ConditionID = ConditionID;
        }
    };

    /**
     * List inteligentnich tarifu
     */
    public class SmartTariffList
    {
        /**
         * maximalni pocet polozek v listu
         */
        public static final int LIST_ITEMS = 99;
        /**
         * Jednotlive polozky v listu
         */
        public SmartTariffListItem[] Items = new SmartTariffListItem[LIST_ITEMS];

        /**
         * Fills all 99 slots with default items so no slot is null; GetSmartTariffList later
         * replaces the Items array as a whole.
         */
        public SmartTariffList()
        {
            for (int i = 0; i < Items.length; i++)
                Items[i] = new SmartTariffListItem();
        }
    };

    /**
     * smartTariffList is set only when ErrorID is OK.
     */
    public class SmartTariffListResult
    {
        public ErrorIDs_t ErrorID;
        public SmartTariffList smartTariffList;
    }

    /**
     * smartTariffGroupList is set only when ErrorID is OK.
     */
    public class SmartTariffGroupListResult
    {
        public ErrorIDs_t ErrorID;
        public SmartTariffGroupList smartTariffGroupList;
    }


    /**
     * Jedna polozka seznamu skupin inteliegntnich tarifu
     */
    public class SmartTariffGroupListItem
    {
        /**
         * cislo skupiny initeligentnich objektu
         */
        public int GroupID;
        /**
         * textovy popis polozky
         */
        public String Name;
    };

    /**
     * List skupin inteligentních tarifů
     */
    public class SmartTariffGroupList
    {
        /**
         * Maximalni pocet polozek v listu
         */
        public static final int LIST_ITEMS = 10;
        /**
         * Jednotlive polozky v listu
         */
        public SmartTariffGroupListItem[] Items = new SmartTariffGroupListItem[LIST_ITEMS];

        /**
         * Fills all 10 slots with default items; GetSmartTariffGroupList replaces the array as a
         * whole.
         */
        public SmartTariffGroupList()
        {
            for (int i = 0; i < Items.length; i++)
                Items[i] = new SmartTariffGroupListItem();
        }
    };

    /**
     * Reads rows 0 to 98 of VIRTUAL_TARIFF_LIST one request at a time, with one retry per row, so
     * a full read takes 99 to 198 requests; any row that fails twice aborts the whole list.
     */
    SmartTariffListResult GetSmartTariffList()
    {
        SmartTariffListResult Res = new SmartTariffListResult();

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null)
        {
            Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return Res;
        }
        if (mpt5.GetCommunicationProblemState() != null)
        {
            Res.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return Res;
        }
        SmartTariffListItem[] Data = new SmartTariffListItem[SmartTariffList.LIST_ITEMS];
        for (int i = 0; i < Data.length; i++)
        {
            // The cast to byte is lossless here because the index never exceeds 98.
            SmartTariffListItem item = GetSmartTariffListItemReceivedBytes((byte)i);
            if (item == null)
            {
                //ted to dam jeste jeden dalsi, pokud selze, tak ok havaruju
                item = GetSmartTariffListItemReceivedBytes((byte)i);
            }
            if (item == null)
            {
                Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return Res;
            }
            Data[i] = item;
        }

        Res.smartTariffList = new SmartTariffList();
        Res.smartTariffList.Items = Data;
        Res.ErrorID = ErrorIDs_t.OK;

        return Res;

    }

    /**
     * Same request and payload copy as for discount rows, but always on VIRTUAL_TARIFF_LIST, with
     * the tariff number as the row index.
     */
    SmartTariffListItem GetSmartTariffListItemReceivedBytes(byte SmartTariffID)
    {
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] ret = GetSuccessResponseReadListRow(Lists_t.VIRTUAL_TARIFF_LIST.ordinal(), SmartTariffID, komModul);
        if (ret == null) return null;
        int poz_data = komModul.GetPozDataPrinterPacket();
        //vyrobim si tedka novy pole dat abych to mel pekne v kupe:
        byte[] ItemData = new byte[ret.length - (poz_data + 6)];
        System.arraycopy(ret, poz_data + 6, ItemData, 0, ItemData.length);
        //sem uz dale pracuju s tim polem
        return ParseSmartTariffListItem(ItemData, SmartTariffID);
    }

    /**
     * Payload layout: name in bytes 0 to 10, group 11, physical tariff 12, next smart tariff 13,
     * change limit 14 to 17, condition 18. SmartTariffID is taken from the requested index, not
     * from the payload.
     */
    SmartTariffListItem ParseSmartTariffListItem(byte[] ItemData, byte SmartTariffID)
    {
        SmartTariffListItem ReceivedItem = new SmartTariffListItem();
        //nacteme nazev
        try
        {
            byte[] NameByteArray = new byte[11];
            int i = 0;
            for (i = 0; i < NameByteArray.length; i++) NameByteArray[i] = 0;

            for (i = 0; i < NameByteArray.length; i++)
            {
                if (ItemData[i] == 0) break;
                NameByteArray[i] = ItemData[i];
            }
            ReceivedItem.Name = new String(NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.Name = "?";
        }
        ReceivedItem.GroupID = Utils.getMSBLSB(ItemData, 11, 1);
        ReceivedItem.PhysicTariffID = Utils.getMSBLSB(ItemData, 12, 1);
        ReceivedItem.NextSmartTariffID = Utils.getMSBLSB(ItemData, 13, 1);
        ReceivedItem.LimitForTariffChange = Utils.getMSBLSB(ItemData, 14, 4);
        ReceivedItem.ConditionID = Utils.getMSBLSB(ItemData, 18, 1);
        ReceivedItem.SmartTariffID = SmartTariffID;
        return ReceivedItem;
    }

    /**
     * Same pattern as GetSmartTariffList over the 10 rows of VIRTUAL_TARIFF_GROUP_LIST.
     */
    SmartTariffGroupListResult GetSmartTariffGroupList()
    {
        SmartTariffGroupListResult Res = new SmartTariffGroupListResult();

        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if (mpt5 == null)
        {
            Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return Res;
        }
        if (mpt5.GetCommunicationProblemState() != null)
        {
            Res.ErrorID = ErrorIDs_t.TAX_IN_OFF;
            return Res;
        }
        SmartTariffGroupListItem[] Data = new SmartTariffGroupListItem[SmartTariffGroupList.LIST_ITEMS];
        for (int i = 0; i < Data.length; i++)
        {
            SmartTariffGroupListItem item = GetSmartTariffGroupListItemReceivedBytes((byte)i);
            if (item == null)
            {
                //ted to dam jeste jeden dalsi, pokud selze, tak ok havaruju
                item = GetSmartTariffGroupListItemReceivedBytes((byte)i);
            }
            if (item == null)
            {
                Res.ErrorID = ErrorIDs_t.OTHER_ERROR;
                return Res;
            }
            Data[i] = item;
        }

        Res.smartTariffGroupList = new SmartTariffGroupList();
        Res.smartTariffGroupList.Items = Data;
        Res.ErrorID = ErrorIDs_t.OK;

        return Res;

    }

    SmartTariffGroupListItem GetSmartTariffGroupListItemReceivedBytes(byte GroupID)
    {
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] ret = GetSuccessResponseReadListRow(Lists_t.VIRTUAL_TARIFF_GROUP_LIST.ordinal(), GroupID, komModul);
        if (ret == null) return null;
        int poz_data = komModul.GetPozDataPrinterPacket();
        //vyrobim si tedka novy pole dat abych to mel pekne v kupe:
        byte[] ItemData = new byte[ret.length - (poz_data + 6)];
        System.arraycopy(ret, poz_data + 6, ItemData, 0, ItemData.length);
        //sem uz dale pracuju s tim polem
        return ParseSmartTariffGroupListItem(ItemData, GroupID);
    }

    /**
     * Group names may take up to 21 bytes instead of 11; GroupID comes from the requested index,
     * not from the payload.
     */
    SmartTariffGroupListItem ParseSmartTariffGroupListItem(byte[] ItemData, byte GroupID)
    {
        SmartTariffGroupListItem ReceivedItem = new SmartTariffGroupListItem();
        //nacteme nazev
        try
        {
            byte[] NameByteArray = new byte[21];
            int i = 0;
            for (i = 0; i < NameByteArray.length; i++) NameByteArray[i] = 0;

            for (i = 0; i < NameByteArray.length; i++)
            {
                if (ItemData[i] == 0) break;
                NameByteArray[i] = ItemData[i];
            }
            ReceivedItem.Name = new String(NameByteArray, 0, i, "windows-1250");
        }
        catch (UnsupportedEncodingException e)
        {
            ReceivedItem.Name = "?";
        }
        ReceivedItem.GroupID = GroupID;
        return ReceivedItem;
    }

    //sbira asynchronni pakety s rozsirenymi daty radku listu
    class KomModulExtendedListRow extends ZakladKomunikace
    {
        /**
         * -1 means no packet has been seen yet; the first packet sets it to its own remaining
         * count, and each later packet lowers it by one.
         */
        int RemainsPacketCheck = -1;
        int IDList;
        /**
         * Payload bytes of every accepted packet, in arrival order.
         */
        ArrayList<Byte> ListResult = new ArrayList<Byte>();

        public KomModulExtendedListRow(int IDList)
        {
            this.IDList = IDList;
        }

        /**
         * Packets for another list are ignored and report not finished. Layout after the data
         * position: list ID in two bytes, remaining count at offset 4, payload from offset 5 up to
         * the 2 CRC bytes. The end is reached when the counter and the packet's count are both 0:
         * remaining counts 2, 1, 0 give counters 2, 1, 0 and finish, while 2 then 0 leaves the
         * counter at 1 and does not finish.
         */
        @Override
        protected boolean ZpracujAsynchroAVratJestliJeKonecOK(Paket paket)
        {
            boolean IsEnd = false;
            byte[] pkt = paket.Data; int poz_data = paket.PozData;
            int IDListReceived = Utils.getMSBLSB(pkt, poz_data, 2);
            if (IDListReceived != IDList) return false;
            AddPaket(pkt, poz_data);
            final int IDX_OFFSET_REMAINS_PKT = 4;
            // Signed byte, so announced counts above 127 read as negative.
            byte RemainsPkt = pkt[poz_data + IDX_OFFSET_REMAINS_PKT];

            if (RemainsPacketCheck == -1) RemainsPacketCheck = RemainsPkt;
            else  RemainsPacketCheck -= 1;
            if (RemainsPacketCheck == RemainsPkt && RemainsPkt == 0) IsEnd = true;
            return IsEnd;
        }

        /**
         * Example: a 30-byte packet with the data position at 4 adds 30 - (4 + 5 + 2) = 19 bytes,
         * starting at index 9.
         */
        protected void AddPaket(byte[] paket, int poz_data)
        {
            final int OFFSET_DATA = 5;
            final int OFFSET_CRC = 2;
            int PureDataLength = paket.length - (poz_data + OFFSET_DATA + OFFSET_CRC);
            int OffsetFromStart = poz_data + OFFSET_DATA;
            for (int i = 0; i < PureDataLength; i++)
            {
                ListResult.add(paket[i + OffsetFromStart]);
            }
        }

        protected int GetListResultSize()
        {
            return ListResult.size();
        }

        /**
         * result must have room for pos + GetListResultSize() bytes; GetListItemExtended sizes it
         * that way.
         */
        protected void Copy(byte[] result,int pos)
        {
            for (int i = 0; i < ListResult.size(); i++)
            {
                result[pos + i] = ListResult.get(i);
            }
        }

        /**
         * After this, GetListResultSize and Copy throw NullPointerException, so both must be
         * called before Release.
         */
        protected void Release()
        {
            ListResult = null;
        }
    }


}
