// Stand-in for the Fuse SDK's FuseLoginError.
package com.fusepowered.util;

public enum FuseLoginError {
	FUSE_LOGIN_NO_ERROR
}
