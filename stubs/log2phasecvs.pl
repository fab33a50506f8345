# Stand-in for the external phase detection script that the launcher runs.
# Usage: perl log2phasecvs.pl -c F -C T -d S -w F -W T -v S -t F -T T -u S -s F -S T -r S -b DIR LOG
# (from/to/step of cache size, window size, threshold and scope size; -b is not used).
use strict;
use warnings;
use Getopt::Std;

$| = 1;
my %o;
getopts('c:C:d:w:W:v:t:T:u:s:S:r:b:', \%o);
my $log = shift @ARGV;

# calls of the log: [call number, class, method]
my @calls;
open(my $in, '<', $log) or die "cannot read $log: $!\n";
while (<$in>) {
	next unless /^(?:@\d+\s+)?(\d+)\s+(?:From:\S+\s+)?\S+\s+(\S+)\(\d+\)\.([^(\s]+)\(.*\{\s*$/;
	my ($number, $class, $method) = ($1, $2, $3);
	$class =~ s{/}{.}g;
	push @calls, [$number, $class, $method];
}
close($in);

my $dir = "$log.tmp";
mkdir $dir unless -d $dir;

# from, from + step, ... up to to
sub range {
	my ($from, $to, $step) = @_;
	my @r;
	for (my $i = 0; ; $i++) {
		my $v = $from + $i * $step;
		last if $v > $to + 1e-9;
		push @r, $v;
		last if $step <= 0;
	}
	return @r;
}

for my $c (range($o{c}, $o{C}, $o{d})) {
	for my $w (range($o{w}, $o{W}, $o{v})) {
		for my $t (range($o{t}, $o{T}, $o{u})) {
			for my $s (range($o{s}, $o{S}, $o{r})) {
				my (%cache, @window, $misses, $last, @starts);
				$misses = 0;
				for my $i (0 .. $#calls) {
					my $class = $calls[$i][1];
					# LRU cache of classes: the value is the time of last use
					my $miss = exists $cache{$class} ? 0 : 1;
					$cache{$class} = $i;
					if (keys %cache > $c) {
						my ($oldest) = sort { $cache{$a} <=> $cache{$b} } keys %cache;
						delete $cache{$oldest};
					}
					push @window, $miss;
					$misses += $miss;
					$misses -= shift @window if @window > $w;
					if (!defined $last || ($misses / @window > $t && $i - $last >= $s)) {
						push @starts, $calls[$i];
						$last = $i;
					}
				}
				my $name = "phase_c${c}_w${w}_t${t}_s${s}.csv";
				open(my $out, '>', "$dir/$name") or die "cannot write $dir/$name: $!\n";
				print $out "call,class,method\n";
				print $out join(',', @$_), "\n" for @starts;
				close($out);
				print "cache $c window $w threshold $t scope $s: ", scalar(@starts), " phases -> $name\n";
			}
		}
	}
}
print "finished.\n";
