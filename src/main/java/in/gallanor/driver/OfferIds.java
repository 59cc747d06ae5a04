package in.gallanor.driver;

abstract class OfferIds {
  // An offer is new when it has an id and that id differs from the one seen last.
  static boolean isNewOffer(String offerId, String previousOfferId) {
    return !offerId.isEmpty() && !offerId.equals(previousOfferId);
  }
}
