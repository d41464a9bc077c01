/*
 * Keeps one static, publicly assignable Monitor reference with no other behavior.
 */
package app.tea.morpheus;

import app.core.plugin.Monitor;

public class MorpheusHolder {
    public static Monitor callback;
}
