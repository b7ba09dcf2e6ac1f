/*
 * Operation kinds stored by ordinal, so DELETE is 0, INSERT 1, EDIT 2.
 */
package com.solnofen.facion.gui.history;

public enum OperationType {
	OPERATION_TYPE_DELETE, OPERATION_TYPE_INSERT, OPERATION_TYPE_EDIT
}
