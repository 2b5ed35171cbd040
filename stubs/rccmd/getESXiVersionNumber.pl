#!/usr/bin/env perl
# Stand-in for the query of an ESXi host's or vCenter's version (vSphere servers are not part of this project):
# getESXiVersionNumber.pl --config CREDS prints the version of the server in vsphere_servers.txt.
use strict;
require './vsphere.pl';
my %creds = read_keys(option('config'));
my $server = find_server($creds{VI_SERVER}) or exit 1;
print "$server->{version}\n";
