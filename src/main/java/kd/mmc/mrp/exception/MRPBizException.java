package kd.mmc.mrp.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/** A business error of the MRP module; the error code's message is a format filled with the arguments. */
public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode errorCode, Object... args) {
        // The arguments fill the error code's message format, in the order given.
        super(errorCode, args);
    }
}
