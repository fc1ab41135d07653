// Stand-in for Varioqub's config callback (outside code no registry serves): MetricaAdapter takes it as a parameter type only.
package lib.android.config.api

interface ConfigCallback
