/*
 * Declares an empty class with no fields or methods.
 */
package report;

public class ReportSlot {
}
