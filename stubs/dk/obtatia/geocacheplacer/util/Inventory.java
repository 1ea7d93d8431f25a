// Stand-in for the Play in-app billing inventory: billing is not available here, so it holds no purchase.
package dk.obtatia.geocacheplacer.util;

public class Inventory {
	public Purchase getPurchase(String sku) {
		return null;
	}
}
