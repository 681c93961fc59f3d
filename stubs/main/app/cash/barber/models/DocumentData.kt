// Stand-in for the one interface of the app.cash.barber library that the app names: no version of that library is
// served from the registry this project builds from. Template data classes implement it as a marker.
package app.cash.barber.models

interface DocumentData
