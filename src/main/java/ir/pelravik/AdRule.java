/*
 * Plain data holder with a question, its answer strings and an integer weight.
 */
package ir.pelravik;

final class AdRule {
	String[] answers;
	public int weight;
	String question;
}
