/*
 * Declares an empty class with no fields or methods.
 */
package app.tea.plugin;

public class PluginStub {
}
