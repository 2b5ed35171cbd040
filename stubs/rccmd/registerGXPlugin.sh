#!/bin/sh
# Stand-in for the registration of the GX plugin at the vCenter (a vCenter is not part of this project):
# prints what it registers, from rccmd.cfg.
version=$(sed -n 's/^vCenterVersion *= *//p' rccmd.cfg)
echo "registerGXPlugin.sh: GX plugin registered at the vCenter of version ${version:-unknown}"
