package hydraulic.conveyor.app

/**
 * Placeholder bean registered in [BaseScope].
 */
@BaseScope
class DummyUnnecessaryClass {
}
