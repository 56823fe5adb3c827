/*
 * Exception that carries a numeric error code beside its message; checkException fills the code
 * from a reply's error_code.
 */
package com.tortalix.football.kernel;

public class KernelException extends Exception {
	private static final long serialVersionUID = -1746394987507445017L;
	private int mErrId = 0;
	
	public KernelException(int nErrId, String szExp) {
		super(szExp);
		mErrId = nErrId;
	}
	
	public int getErrCode() {
		return mErrId;
	}
}
