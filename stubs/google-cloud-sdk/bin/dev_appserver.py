# Stand-in: only here because the plugin checks that the Cloud SDK has this file.
