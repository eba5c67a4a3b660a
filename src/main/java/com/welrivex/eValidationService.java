package com.welrivex;

/**
 * Where purchases are validated. The ordinal is what enableValidationService receives from the
 * native side.
 */
public enum eValidationService
{
	VS_NONE,
	VS_GCS_SERVER
}
