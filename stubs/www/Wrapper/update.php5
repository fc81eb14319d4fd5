Stand-in for the update server (stubs/): the version that it offers follows the marker.
@@@2
