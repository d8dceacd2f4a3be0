/*
 * Declares an empty class with no fields, methods or explicit constructors.
 */
package com.dalvetra.salesassistant.domain;

public class ResultCode {
}
