package com.pritavel.mpt5lib;

import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;

import java.util.ArrayList;

public class UtAndBmpMemories
{
    final int USER_MEMORY_SIZE = 16384;
    final int MAX_ELEMENT_LEN = 100;
    final int SYNCHRO_ELEMENT_MARK = 0xA5;
    final int ELEMENT_HEAD_LEN = 4;
    final int BATCH_SIZE = 200;



    public enum BmpUtElementIDs_t
    {
        TEXT_ROW,
        BITMAP_LINE,
        COMMAND

    }

    public enum FontIDs_t
    {
        ARIAL_NARROW_26,
        ARIAL_NARROW_33_BOLD,
        ARIAL_NARROW_22_BOLD
    }



    enum CommandIDs_t
    {
        END_OF_PRINT_SUBSET /** Last subset of a set was send.*/,
        END_OF_PART_OF_SUBSET /** Last packet of file does not means end of subset. The input of next subset can be expected*/
    }



    public enum ControlCharIDs_t
    {
        NULL(0),
        LEFT(1),
        CENTER(2),
        RIGHT(3),
        ROW_UNDERLINE(4),
        ROW_FRAME(5),
        HORIZONTAL_TABULATOR(6),
        VERTICAL_TABULATOR(7);

        private final int id;
        ControlCharIDs_t(int id) { this.id = id; }
        public int getValue() { return id; }
    }

    public enum ErrorIDs_t
    {
        OK,
        WRITE_FAILED,
        OTHER_ERROR,
        TAX_IN_OFF  /** The taximeter was in the off state, so the print operation was not allowed.*/
    }




    /**
     * @class Result
     * @brief Common structure form result.
     */
    public class Result
    {
        public ErrorIDs_t ErrorID;
    }

    /**
     * @brief The function packets the element with the control sum.
     * @param t_Element - Element.
     * @return Bytes of the packed element, or null if the element is too long.
     */
    ArrayList<Byte> ElementPacking(UtAndBmpElement t_Element)
    {
        int s32_SourcePosition;
        int s32_CurrentIndex;
        byte s8_Crc;
        byte[] as8_PackedElement = new byte[t_Element.size + ELEMENT_HEAD_LEN];
        ArrayList<Byte> PacketElement = new ArrayList<Byte>();

        if(t_Element.size > MAX_ELEMENT_LEN)
        {
            return null;
        }

        /* The whole data was copied behind the frame head (at most MAX_ELEMENT_LEN bytes, as checked above).*/
        s32_SourcePosition = 0;
        s32_CurrentIndex = ELEMENT_HEAD_LEN - 1;
        while(s32_SourcePosition < t_Element.size)
        {
            as8_PackedElement[s32_CurrentIndex++] = t_Element.Data[s32_SourcePosition];
            s32_SourcePosition++;
        }

        /* The frame was setup.*/
        as8_PackedElement[0] = (byte)SYNCHRO_ELEMENT_MARK;
        as8_PackedElement[1] = (byte) (s32_CurrentIndex + 1);
        as8_PackedElement[2] = (byte) t_Element.ElementID.ordinal();

        /*  The crc was calculated.*/
        s8_Crc = s8_GetCRC_SimpleXor8(as8_PackedElement, s32_CurrentIndex);
        as8_PackedElement[s32_CurrentIndex++] = s8_Crc;

        /* The packed bytes were copied to the list.*/
        int i;
        for(i = 0; i < s32_CurrentIndex; i++)
        {
            PacketElement.add(as8_PackedElement[i]);
        }
        return PacketElement;
    }

    /**
     * @brief Simple Xor 8 bits CRC calculation.
     * @param pu8_Data - Input data.
     * @param u32_Length - Length in bytes.
     * @return Simple xor 8 bits CRC.
     */
    byte s8_GetCRC_SimpleXor8(byte[] pu8_Data, int u32_Length)
    {
        int s32_Index;
        byte s8_Crc = (byte)-54;

        /** The CRC initial value was set.*/

        /* The CRC was calculated.*/
        for(s32_Index = 0; s32_Index < u32_Length; s32_Index++)
        {
            s8_Crc ^= pu8_Data[s32_Index];
        }

        /** The CRC was returned.*/
        return s8_Crc;
    }

    byte s8_GetMemoryIDValue(UtAndBmpMemoryTypes.BmpUtMemoryIDs t_Memory)
    {
        byte s8_Result;
        switch(t_Memory)
        {
            case UT_AND_BMP_1:
                s8_Result = 0x00;
                break;

            case UT_AND_BMP_2:
                s8_Result = 0x01;
                break;

            case UT_AND_BMP_COMMERCIAL_AREA_SERVICE:
                s8_Result = 0x02;
                break;

            case USER_EXTERNAL_PRINTOUT:
                s8_Result = 0x03;
                break;

            case UT_AND_BMP_COMMERCIAL_AREA_API:
                s8_Result = 0x04;
                break;
            default:
                s8_Result = 0x7F;
                break;
        }
        return s8_Result;
    }

    /**
     * @brief The function writes a BMP/UT element to the user memory.
     * The END_OF_PRINT_SUBSET command is appended after the elements.
     * @param t_Memory - The memory.
     * @param at_ElementArray - The element array, which will be written.
     * @return Error ID.
     */
    ErrorIDs_t WriteUtBmp(UtAndBmpMemoryTypes.BmpUtMemoryIDs t_Memory, UtAndBmpElement[] at_ElementArray)
    {
        int s32_Index;
        byte s8_MemoryID;
        ErrorIDs_t t_ErrorID;
        int s32_Address = 0;
        ArrayList<Byte> t_UserMemory = new ArrayList<Byte>();
        byte[] as8_Batch;
        UtAndBmpElement t_EndCommand = new UtAndBmpElement(1);

        t_EndCommand.ElementID = BmpUtElementIDs_t.COMMAND;
        t_EndCommand.add((byte) CommandIDs_t.END_OF_PRINT_SUBSET.ordinal());

        /** The user memory mirror was filled.*/
        for(int ix = 0; ix < at_ElementArray.length; ix++)
        {
            ArrayList<Byte> t_PackedElement = ElementPacking(at_ElementArray[ix]);
            if(t_PackedElement == null) return ErrorIDs_t.OTHER_ERROR; /* The element is too long.*/
            t_UserMemory.addAll(t_PackedElement);
        }
        t_UserMemory.addAll(ElementPacking(t_EndCommand));

        /** The data was written to the memory.*/

        int ix = 0;
        while(ix < t_UserMemory.size())
        {
            /* The memory ID was get.*/
            s8_MemoryID = s8_GetMemoryIDValue(t_Memory);

            /* The batch of data was created.*/
            as8_Batch = new byte[BATCH_SIZE];
            for(s32_Index = 0; s32_Index < BATCH_SIZE; s32_Index++)
            {
                int pozice = (s32_Address + s32_Index);
                if(pozice >= t_UserMemory.size())
                {
                    break;
                }
                as8_Batch[s32_Index] = t_UserMemory.get(s32_Address + s32_Index);
            }

            /* The block write command was called.*/
            t_ErrorID = WriteUserBmpUtMemory(s8_MemoryID, s32_Address, as8_Batch);
            if(t_ErrorID != ErrorIDs_t.OK)
            {
                /** The function retries the communication.*/
                t_ErrorID = WriteUserBmpUtMemory(s8_MemoryID, s32_Address, as8_Batch);
                if(t_ErrorID != ErrorIDs_t.OK)
                {
                    /* The writing was aborted.*/
                    return t_ErrorID;
                }
            }
            /* The address was incremented.*/
            ix += BATCH_SIZE;
            s32_Address += BATCH_SIZE;
        }

        /** The OK result was returned.*/
        return ErrorIDs_t.OK;
    }

    /**
     * @brief The function write some data from a part of a subset to the user memory.
     * @param s8_MemoryID - Memory ID, where the data will be stored.
     * @param s32_Address - Address in the memory.
     * @param as8_Data - Data array, which will be stored.
     * @return Error ID.
     */
    static ErrorIDs_t WriteUserBmpUtMemory(byte s8_MemoryID, int s32_Address, byte[] as8_Data)
    {
        int s32_Index;
        byte[] as8_Request = new byte[as8_Data.length + 9];

        /* The frame was created.*/
        as8_Request[0] = s8_MemoryID;

        /* The address was coded.*/
        as8_Request[7] = (byte)(s32_Address >> 8);
        as8_Request[8] = (byte)s32_Address;

        /* The rquest data part was filled.*/
        for(s32_Index = 0; s32_Index < as8_Data.length; s32_Index++)
        {
            as8_Request[s32_Index + 9] = as8_Data[s32_Index];
        }

        /* The request was sent.*/
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] as8_OutPacket = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.WRITE_BMP_AND_UT_REQ,
                ZakladKomunikace.Cmd_IDs_t.WRITE_BMP_AND_UT_ANSWER, as8_Request, ZakladKomunikace.TIMEOUT_10SEC);
        if(as8_OutPacket == null) return Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());


        return Utils.ErrorIDs_tEnumConvertor.GetResultEnumFromValidPacket(as8_OutPacket, komModul, ErrorIDs_t.values());
    }

    Result WriteUtBmpWithResult(UtAndBmpMemoryTypes.BmpUtMemoryIDs t_Memory, UtAndBmpElement[] at_ElementArray)
    {
        Result result = new Result();
        result.ErrorID = WriteUtBmp(t_Memory, at_ElementArray);
        return result;
    }

    /**
     * @brief The function set the synchro bit to the external printout memory. The bit
     * is used to start printing of all data stored in this memory.
     * @return Error ID.
     */
    ErrorIDs_t PrintExternalPrintSetRequest()
    {

        /* The request was sent.*/
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] as8_OutPacket = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.PRINT_EXTERNAL_PRINT_MEMORY_REQ,
                ZakladKomunikace.Cmd_IDs_t.PRINT_EXTERNAL_PRINT_MEMORY_ANWER, null);
        if(as8_OutPacket == null) return Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());

        /** The answer was processed.*/
        return Utils.ErrorIDs_tEnumConvertor.GetResultEnumFromValidPacket(as8_OutPacket, komModul, ErrorIDs_t.values());

    }

    ErrorIDs_t PrintExternalPrintSetRequestWithHeadOrHeel(byte Variant)
    {
        byte[] as8_InPacket = new byte[1];
        as8_InPacket[0] = Variant;


        /* The request was sent.*/
        ZakladKomunikace komModul = new ZakladKomunikace();
        byte[] as8_OutPacket = komModul.s8_SendRequest(ZakladKomunikace.Cmd_IDs_t.PRINT_EXTERNAL_PRINT_MEMORY_WITH_HEAD_REQ,
                ZakladKomunikace.Cmd_IDs_t.PRINT_EXTERNAL_PRINT_MEMORY_WITH_HEAD_ANSWER, as8_InPacket);
        if(as8_OutPacket == null) return Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());

        /** The answer was processed.*/
        return Utils.ErrorIDs_tEnumConvertor.GetResultEnumFromValidPacket(as8_OutPacket, komModul, ErrorIDs_t.values());
    }
}
