package ir.pelravik;

final class AdRule {
	String[] keywords;
	public int weight;
	String label;
}
