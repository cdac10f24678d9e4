/*
 * Names each screen the app can show, from sign-in and consent through the legal texts.
 */
package app.belrevia.nube.ui

enum class Pantalla { INGRESO, CONSENTIMIENTO, INICIO, RESGUARDAR, NUBE, PERFIL, PRIVACIDAD, TERMINOS }
