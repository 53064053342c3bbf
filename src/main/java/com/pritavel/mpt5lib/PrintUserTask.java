/*
 * Sends a user-built printout to the device in two steps. The element array is first written into
 * the user external printout memory through the MPT5 instance's UtAndBmpMemories. A print request
 * is issued only when that write reports OK, and the print variant decides which request goes out.
 * Each failure returns at once with an error ID in a new Result, and OK is set only after both
 * steps succeed.
 */
package com.pritavel.mpt5lib;

import android.os.SystemClock;

import com.pritavel.mpt5lib.NationalSpecific.UtAndBmpMemoryTypes;

public class PrintUserTask {
    public enum ErrorIDs_t {
        OK,
        PRINTER_BUSSY,
        MEMORY_WRITE_FAIL,
        INVALID_ELEMENT,
        END_OF_PAPER,
        OTHER_ERROR,
        TAX_IN_OFF,
    }

    enum InternalErrorCodeIDs_t {
        PRINT_ERROR_NONE,
        PRINT_FAIL_ELEMENT_CONTENT,
        PRINT_INVALID_ELEMENT_ID,
        PRINT_INVALID_COMMAND_ID,
        PRINT_NEXT_PART_GENERING_ERR,
        PRINT_SET_BODY_GENERATION_TIMEOUT,
        PRINT_END_OF_PAPER,
        PRINT_FAIL_TOO_LONG_ROW,
        LAST_ITEM
    };

    enum State_t {
        COMPLETED,
        START,
        REQUEST_SENDED,
        FAILED,
    }

    /**
     * The constant order is part of what goes to the device, because PrintUserTask sends a
     * variant's ordinal as a byte, so reordering or inserting constants changes the value sent.
     */
    public enum ExternalPrintVariant {
        WITHOUT_HEAD_AND_HEEL,
        WITH_HEAD_AND_HEEL,
        WITH_HEAD_ONLY,
        WITH_HEEL_ONLY,
        ONLY_HEAD_WITHOUT_BODY_OR_HEEL,
        ONLY_HEEL_WITHOUT_HEAD_OR_BODY,
        WITHOUT_HEAD_AND_HEEL_AND_WITHOUT_PAPER_SCROLL
    };


    public class Result
    {
        public ErrorIDs_t ErrorID;
    }

    ErrorIDs_t T_PrintError = ErrorIDs_t.OK;
    static byte S8_Result;
    State_t T_state = State_t.COMPLETED;

    long dtLastSend = SystemClock.elapsedRealtime();

    Result PrintUserTask(UtAndBmpElement[] at_ElementArray, ExternalPrintVariant Variant)
    {
        Result result = new Result();

        // Detail ošetření průběhu správného uložení paměti:
        UtAndBmpMemories.ErrorIDs_t t_ResultWrite = UtAndBmpMemories.ErrorIDs_t.OTHER_ERROR;

        UtAndBmpMemoryTypes.BmpUtMemoryIDs t_Memory = UtAndBmpMemoryTypes.BmpUtMemoryIDs.USER_EXTERNAL_PRINTOUT;

        // With no MPT5 instance the result is OTHER_ERROR. A non-null communication problem state
        // stops the call before anything is written, and the error is taken from the Utils
        // convertor over this enum's values.
        MPT5 mpt5 = MPT5.GetMPT5Instance();
        if(mpt5 == null)
        {
            result.ErrorID = ErrorIDs_t.OTHER_ERROR;
            return result;
        }

        if(mpt5.GetCommunicationProblemState() != null)
        {
            result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorTaxiOffEnum(ErrorIDs_t.values());
            return result;
        }


        // The write must come first; if it fails, the result is MEMORY_WRITE_FAIL and no print
        // request is sent.
        t_ResultWrite = mpt5.T_UtAndBmpMemories.WriteUtBmp(t_Memory, at_ElementArray);

        if(t_ResultWrite != UtAndBmpMemories.ErrorIDs_t.OK)
        {
            result.ErrorID = ErrorIDs_t.MEMORY_WRITE_FAIL;
            return result;
        }

        if(Variant == ExternalPrintVariant.WITHOUT_HEAD_AND_HEEL)
        {
            if(mpt5.T_UtAndBmpMemories.PrintExternalPrintSetRequest() != UtAndBmpMemories.ErrorIDs_t.OK)
            {
                result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());
                return result;
            }
        }
        else
        {
             // Every variant except WITHOUT_HEAD_AND_HEEL uses this request with its ordinal as
             // the argument, for example WITH_HEEL_ONLY sends 3 and ONLY_HEAD_WITHOUT_BODY_OR_HEEL
             // sends 4. A non-OK answer maps to the convertor's other-error value.
             if(mpt5.T_UtAndBmpMemories.PrintExternalPrintSetRequestWithHeadOrHeel((byte)Variant.ordinal()) != UtAndBmpMemories.ErrorIDs_t.OK)
             {
                 result.ErrorID = Utils.ErrorIDs_tEnumConvertor.GetErrorOtherEnum(ErrorIDs_t.values());
                 return result;
             }
        }

        result.ErrorID = ErrorIDs_t.OK;
        return result;
    }
}
