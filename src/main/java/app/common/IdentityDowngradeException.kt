package app.common

/** An identity key that was held in secure hardware is now only a software key. */
class IdentityDowngradeException(message: String) : IllegalStateException(message)
